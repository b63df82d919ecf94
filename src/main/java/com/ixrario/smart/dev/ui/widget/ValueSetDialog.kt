/*
 * Shows a bottom-anchored dialog for picking an integer parameter value with a SeekBar that moves
 * in fixed steps between a minimum and a maximum. The SeekBar counts steps rather than values:
 * progress p stands for minValue + p × stepValue. Each change updates the shown value and reports
 * it to the listener at once. A step of zero or less leaves the SeekBar unconfigured and only
 * shows an error toast.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils

/**
 * 设置参数值的对话框
 *
 * @param param 参数
 * @param valueSetListener 参数值设置事件
 * */
class ValueSetDialog(context: Context, param: ValueParam, valueSetListener: ValueSetListener) :
    Dialog(context, R.style.menu_dialog_style) {

    /**
     * Kept as a property so the anonymous SeekBar listener can reach it through
     * this@ValueSetDialog.
     */
    val valueSetListener: ValueSetListener = valueSetListener

    init {
        this.setContentView(R.layout.dialog_value_set)
        val window = this.window
        window!!.setGravity(Gravity.BOTTOM)
        val lp: WindowManager.LayoutParams = window.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = lp

        this.findViewById<TextView>(R.id.valueName).text = param.name
        this.findViewById<TextView>(R.id.valueSet).text = param.valueSet.toString()

        this.findViewById<TextView>(R.id.minValue).text = param.minValue.toString()
        this.findViewById<TextView>(R.id.maxValue).text = param.maxValue.toString()

        // This guard stops the divisions below from dividing by zero or by a negative step.
        if (param.stepValue > 0) {
            // The maximum progress is the number of whole steps, with the remainder dropped: min
            // 10, max 32 and step 5 give 22/5 = 4, so the highest value the slider can reach is
            // 30.
            this.findViewById<SeekBar>(R.id.valueSeek).max = (param.maxValue - param.minValue) / param.stepValue

            // The current value maps to a step index the same way; for example, 20 gives (20-10)/5
            // = 2. A value off the step grid rounds toward zero.
            var progress = (param.valueSet - param.minValue) / param.stepValue
            // A value below the minimum or past the last step starts the slider at 0.
            if (!(progress >= 0 && findViewById<SeekBar>(R.id.valueSeek).max >= progress)) {
                progress = 0
            }
            // Progress is set before the listener is attached, so the starting position does not
            // trigger onValueSet.
            this.findViewById<SeekBar>(R.id.valueSeek).setProgress(progress)
            this.findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // With min 10 and step 5, progress 3 gives 25. This runs on every change,
                    // whether from the user or not, because fromUser is not checked.
                    val value = param.minValue + progress * param.stepValue
                    this@ValueSetDialog.findViewById<TextView>(R.id.valueSet).text = value.toString()
                    this@ValueSetDialog.valueSetListener.onValueSet(value)
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                }
            })
        } else {
            Toast.makeText(context, "参数配置错误", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the parameter's display name together with its integer range, current value and step.
     * All fields are mutable.
     */
    class ValueParam(var name: String,// 参数名
                     var minValue: Int,// 参数值最小值
                     var maxValue: Int,// 参数值最大值
                     var valueSet: Int,// 当前设置的参数
                     var stepValue: Int// 参数的增量设置
    )
}
