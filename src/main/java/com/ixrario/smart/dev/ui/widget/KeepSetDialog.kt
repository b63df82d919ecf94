/*
 * Bottom-anchored dialog with a minute wheel and a second wheel. Confirming turns the two wheel
 * positions into a delay in seconds plus a readable label, and passes both to
 * DelaySetListener.onDelaySet. The minute wheel's selection listener swaps the second wheel's
 * adapter, so the range of seconds depends on the chosen minute.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button

import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils

class KeepSetDialog(context: Context, private val delaySetListener: DelaySetListener) : Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val viewId = v!!.id
            if (viewId == findViewById<Button>(R.id.confirmSure).id) {
                // Item indexes are read as counts, so minute item 2 and second item 30 give
                // 2*60+30 = 150 seconds.
                val delayTimer = findViewById<WheelView>(R.id.timerMinute).currentItem*60+findViewById<WheelView>(R.id.timerSecond).currentItem
                val buffer = StringBuffer()

                // Each part goes into the label only when it is nonzero, so 2 and 30 give "2分钟30秒"
                // and 0 and 30 give "30秒". With both at zero the delay is 0 and only "立即执行" is
                // shown.
                if(findViewById<WheelView>(R.id.timerMinute).currentItem>0){
                    buffer.append(findViewById<WheelView>(R.id.timerMinute).currentItem)
                    buffer.append("分钟")
                }

                if(findViewById<WheelView>(R.id.timerSecond).currentItem>0) {
                    buffer.append(findViewById<WheelView>(R.id.timerSecond).currentItem)
                    buffer.append("秒")
                }
                if(delayTimer<=0){
                    buffer.append("立即执行")
                }
                delaySetListener.onDelaySet(delayTimer.toLong(),buffer.toString())
            }

            // Both buttons reach this line, so cancel closes the dialog without calling the
            // listener.
            dismiss()
        }
    }
    init {
        setContentView(R.layout.dialog_delay_set)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)

        val lp = window.attributes
        val displayMetrics = CommonUtils.getDisplayMetrics(context)
        lp.width  = (displayMetrics.widthPixels * 0.9).toInt()
        window.attributes = lp

        //设置是否循环播放
        findViewById<WheelView>(R.id.timerMinute).setCyclic(false)
        findViewById<WheelView>(R.id.timerSecond).setCyclic(false)
        findViewById<WheelView>(R.id.timerMinute).adapter = MyWheelAdapter(0,5)
        findViewById<WheelView>(R.id.timerSecond).adapter = MyWheelAdapter(0,60)

        //滚动监听
        findViewById<WheelView>(R.id.timerMinute).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // Minute item 4 resets the second wheel to its first item and gives it
                // MyWheelAdapter(0,16). Every other minute item restores MyWheelAdapter(0,60).
                if(index==4){
                    findViewById<WheelView>(R.id.timerSecond).currentItem =0
                    findViewById<WheelView>(R.id.timerSecond).adapter = MyWheelAdapter(0,16)
                }else{
                    findViewById<WheelView>(R.id.timerSecond).adapter = MyWheelAdapter(0,60)

                }
            }
        })
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }

}
