/*
 * Feeds a wheel picker `count` consecutive integers from `start`, zero-padding single digits;
 * `indexOf` maps "07" back to 7 − start.
 */
package com.ixrario.smart.dev.ui.widget

import com.bigkoo.pickerview.adapter.WheelAdapter

class MyWheelAdapter (var start: Int, var count: Int): WheelAdapter<String> {

    override fun getItemsCount(): Int {
        return count
    }

    override fun getItem(index: Int): String {
        return (start + index).run { if (this > 9) this.toString() else "0$this" }
    }

    override fun indexOf(o: String): Int {
        return o.toInt() - start
    }
}
