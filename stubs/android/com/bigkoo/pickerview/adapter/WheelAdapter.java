// Stand-in for Android-PickerView 3.x's com.bigkoo.pickerview.adapter.WheelAdapter (no registry
// serves that library here); only the members this app calls.
package com.bigkoo.pickerview.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
