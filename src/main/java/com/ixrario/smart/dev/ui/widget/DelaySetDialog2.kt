/*
 * Shows a bottom-anchored dialog with hour, minute and second wheels and reports the chosen delay
 * to a DelaySetListener. The constructor sizes the window to 90% of screen width, fills the wheels
 * with MyWheelAdapter ranges and wires both buttons to one click handler. On confirm, the handler
 * turns the wheel positions into a total in seconds plus a readable label and calls onDelaySet.
 * Both buttons then dismiss the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_delay_set2.*

@Deprecated("废弃")
class DelaySetDialog2(context: Context, delaySetListener: DelaySetListener) :
    Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                // Each wheel index is the value picked, so hour 1, minute 2, second 3 gives 3600 +
                // 120 + 3 = 3723 seconds.
                var second =
                    timerHour.currentItem * 60 * 60 + timerMinute.currentItem * 60 + timerSecond.currentItem
                // Zero parts are left out of the label, so 1 h 0 min 5 s reads "1小时5秒".
                var str = StringBuffer()
                if (timerHour.currentItem > 0) {
                    str.append("${timerHour.currentItem}小时")
                }
                if (timerMinute.currentItem > 0) {
                    str.append("${timerMinute.currentItem}分钟")
                }
                if (timerSecond.currentItem > 0) {
                    str.append("${timerSecond.currentItem}秒")
                }
                // With all wheels at zero, the label is only "立即执行" and the delay passed on is 0.
                if(second <= 0){
                    str.append("立即执行")
                }
                delaySetListener.onDelaySet(second.toLong(), str.toString())
            }
        }
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_delay_set2)
        window!!.setGravity(Gravity.BOTTOM)
        val lp = window!!.attributes
        lp.width =
            (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt() //设置宽度

        window!!.attributes = lp

        timerHour.isCyclic = false
        timerMinute.isCyclic = false
        timerSecond.isCyclic = false
        timerHour.adapter = MyWheelAdapter(0, 6)
        timerMinute.adapter = MyWheelAdapter(0, 60)
        timerSecond.adapter = MyWheelAdapter(0, 60)

        //监听小时，设置分钟和秒钟
        timerHour.setOnItemSelectedListener {
            // Selecting hour index 5 resets the minute and second wheels to 0 and swaps in
            // MyWheelAdapter(0, 1). Any other hour restores MyWheelAdapter(0, 60) on both.
            if (it == 5) {
                timerMinute.currentItem = 0
                timerSecond.currentItem = 0
                timerMinute.adapter = MyWheelAdapter(0, 1)
                timerSecond.adapter = MyWheelAdapter(0, 1)
            } else {
                timerMinute.adapter = MyWheelAdapter(0, 60)
                timerSecond.adapter = MyWheelAdapter(0, 60)
            }
        }
        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)
    }
}
