/*
 * Shows a bottom-anchored dialog with two non-cyclic wheels for picking an hour (0–23) and a
 * minute (0–59), set beforehand from an "H:M" string when one is given. Both buttons share one
 * click listener. Confirm reads the two wheel positions, formats them with
 * DateFormatUtils.getTimeStr and passes the result to the listener with a first argument of 0.
 * Either button then dismisses the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button

import com.bigkoo.pickerview.adapter.WheelAdapter
import com.bigkoo.pickerview.lib.WheelView
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.DateFormatUtils

/**
 * 在列表中选择时间的对话框
 * */
class TimeSetDialog(context: Context, time: String, delaySetListener: DelaySetListener) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Minute items are the plain numbers 0 to 59 with no zero padding, so item i is the text of i
     * and indexOf reverses this by parsing the text back to an integer.
     */
    private val sixtyAdapter: WheelAdapter<String> = object : WheelAdapter<String> {
        override fun getItem(i: Int): String {
            return "" + i.toString()
        }

        override fun indexOf(o: String): Int {
            return o.toString().toInt()
        }

        override fun getItemsCount(): Int {
            return 60
        }

    }

    /**
     * Uses the same scheme as the minute adapter but with 24 items, giving hours 0 to 23.
     */
    private val hourAdapter: WheelAdapter<String> = object : WheelAdapter<String> {
        override fun getItem(i: Int): String {
            return "" + i.toString()
        }

        override fun indexOf(o: String): Int {
            return o.toString().toInt()
        }

        override fun getItemsCount(): Int {
            return 24
        }

    }

    /**
     * Any click that is not on confirm, which here means cancel, skips the callback but still
     * reaches dismiss.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        if (v.id == this.findViewById<Button>(R.id.confirmSure).getId()) {
            // Wheel positions equal the displayed numbers because each adapter's item i is i, so a
            // wheel resting at position 7 means 7.
            val h: Int = this.findViewById<WheelView>(R.id.timerHour).getCurrentItem()
            val m: Int = this.findViewById<WheelView>(R.id.timerMinute).getCurrentItem()
            val timeStr = DateFormatUtils.getTimeStr(h, m)
            delaySetListener.onDelaySet(0, timeStr)
        }
        dismiss()
    }

    init {
        this.setContentView(R.layout.dialog_time_set)
        val window = this.window
        window!!.setGravity(Gravity.BOTTOM)
        val lp: WindowManager.LayoutParams = window!!.attributes
        // The dialog is 90% of the screen width; for example, a 1080 px wide screen gives 972 px.
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window!!.attributes = lp
        this.findViewById<WheelView>(R.id.timerHour).isCyclic = false
        this.findViewById<WheelView>(R.id.timerMinute).isCyclic = false
        this.findViewById<WheelView>(R.id.timerHour).adapter = hourAdapter
        this.findViewById<WheelView>(R.id.timerMinute).adapter = sixtyAdapter

        this.findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        this.findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)

        // For example, "08:30" splits into "08" and "30", which puts the hour wheel at 8 and the
        // minute wheel at 30. A string without exactly one colon is ignored. If a part fails to
        // parse, the exception is swallowed. The wheels then keep their default positions, or only
        // the hour is set when just the minute part is bad.
        if (!TextUtils.isEmpty(time)) {
            val timeList = time.split(":")
            if (timeList.size == 2) {
                try {
                    this.findViewById<WheelView>(R.id.timerHour).currentItem = Integer.parseInt(timeList.get(0))
                    this.findViewById<WheelView>(R.id.timerMinute).currentItem = Integer.parseInt(timeList.get(1))
                } catch (e: Exception) {
                }
            }
        }
    }
}
