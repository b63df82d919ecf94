// Stand-in for Android-PickerView 3.x's com.bigkoo.pickerview.listener.OnItemSelectedListener (no
// registry serves that library here).
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
