/*
 * Lets the user pick a start time and an end time of day on two pairs of hour and minute wheels,
 * and returns both as text labels through EffectTimeListener. Each wheel change rewrites its own
 * label from the current hour and minute via DateFormatUtils.getTimeStr. Then nextDay recomputes
 * the 当日/次日 marker by comparing the two labels. Confirm reads the labels rather than the wheels,
 * and both buttons dismiss the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.bigkoo.pickerview.adapter.WheelAdapter
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.DateFormatUtils
import kotlinx.android.synthetic.main.dialog_effect_time.*

class EffectTimeDialog(context: Context, effectTimeListener: EffectTimeListener) :
    Dialog(context, R.style.menu_dialog_style) {

    // Index and item match: the items are "0" to "59", and indexOf parses the string back, so a
    // non-numeric value throws NumberFormatException. The same instance backs both minute wheels.
    private var sixtyAdapter = object : WheelAdapter<String> {
        override fun getItem(index: Int): String {
            return "" + index.toString()
        }

        override fun getItemsCount(): Int {
            return 60
        }

        override fun indexOf(o: String?): Int {
            return Integer.valueOf(o.toString())
        }
    }

    // Uses the same scheme with 24 items, "0" to "23", and is shared by both hour wheels.
    private var hourAdapter = object : WheelAdapter<String> {
        override fun getItem(index: Int): String {
            return "" + index.toString()
        }

        override fun getItemsCount(): Int {
            return 24
        }

        override fun indexOf(o: String?): Int {
            return Integer.valueOf(o.toString())
        }
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                // Inside its own initializer the new local is not yet in scope, so this reads the
                // start label view. The next line reads the end view the same way.
                var start =
                    start.text.toString()
                var end = end.text.toString()
                effectTimeListener.onEffectTimeSet(start,end)
            }
        }
        dismiss()
    }

    // Registered on both the start hour wheel and the start minute wheel, so a change on either
    // one refreshes the whole start label.
    private val onItemSelectedListener1: OnItemSelectedListener =
        OnItemSelectedListener {
            this.start.text = DateFormatUtils.getTimeStr(
                timerHour1.getCurrentItem(),
                timerMinute1.getCurrentItem()
            )
            nextDay()
        }

    private val onItemSelectedListener2: OnItemSelectedListener =
        OnItemSelectedListener {
            this.end.text = DateFormatUtils.getTimeStr(
                timerHour2.getCurrentItem(),
                timerMinute2.getCurrentItem()
            )
            nextDay()
        }

    init {
        setContentView(R.layout.dialog_effect_time)
        window!!.setGravity(Gravity.BOTTOM)
        val lp = window!!.attributes
        lp.width =
            (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt() //设置宽度
        window!!.attributes = lp

        timerHour1.isCyclic = false
        timerMinute1.isCyclic = false
        timerHour1.adapter = hourAdapter
        timerMinute1.adapter = sixtyAdapter
        timerHour2.isCyclic = false
        timerMinute2.isCyclic = false
        timerHour2.adapter = hourAdapter
        timerMinute2.adapter = sixtyAdapter
        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)

        timerHour1.setOnItemSelectedListener(onItemSelectedListener1)
        timerMinute1.setOnItemSelectedListener(onItemSelectedListener1)
        timerHour2.setOnItemSelectedListener(onItemSelectedListener2)
        timerMinute2.setOnItemSelectedListener(onItemSelectedListener2)
    }

    // Compares the labels as strings, not numbers. For labels such as "22:00" and "06:00", start
    // sorts after end, so the range is marked as ending the next day. Equal labels count as the
    // same day.
    private fun nextDay() {
        if (start.text.toString()
                .compareTo(end.text.toString()) > 0
        ) {
            this.nextDay.text = "次日"
        } else {
            this.nextDay.text = "当日"
        }
    }


}
