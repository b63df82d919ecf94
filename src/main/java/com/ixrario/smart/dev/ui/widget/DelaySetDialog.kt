/*
 * Shows a bottom-anchored dialog with non-wrapping minute and second wheels for picking a delay.
 * On confirm it computes the total seconds and a readable label, then passes both to the
 * DelaySetListener. Any click then dismisses the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_delay_set.*

class DelaySetDialog(context: Context, private val delaySetListener: DelaySetListener) : Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                // Wheel indices are used directly as minutes and seconds. Indices 2 and 30 give
                // 150 seconds and the label 2分钟30秒; both zero give 0 and 立即执行.
                val timerDelay = timerMinute.currentItem * 60 + timerSecond.currentItem
                val builder = StringBuffer()
                if (timerMinute.currentItem > 0) {
                    builder.append(timerMinute.currentItem).append("分钟")
                }
                if (timerSecond.currentItem > 0) {
                    builder.append(timerSecond.currentItem).append("秒")
                }
                if (timerDelay <= 0) {
                    builder.append("立即执行")
                }
                val delayStr = builder.toString()
                delaySetListener.onDelaySet(timerDelay.toLong(), delayStr)
            }
        }
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_delay_set)
        //设置Dialog显示位置
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        //设置Dialog宽度
        val lp = dialogWindow.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        dialogWindow.attributes = lp

        timerMinute.setCyclic(false)
        timerSecond.setCyclic(false)
        timerMinute.adapter = MyWheelAdapter(0, 15)
        timerSecond.adapter = MyWheelAdapter(0, 60)
        timerMinute.setOnItemSelectedListener {
            // From minute index 5 up, the seconds index is reset to 0 and the wheel is rebuilt
            // with MyWheelAdapter(0, 1), so minute index 5 confirms 300 seconds. Lower indices
            // restore the full seconds range.
            if (it > 4) {
                timerSecond.currentItem = 0
                timerSecond.adapter = MyWheelAdapter(0, 1)
            } else {
                timerSecond.adapter = MyWheelAdapter(0, 60)
            }
        }

        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)
    }
}
