/*
 * A bottom-anchored dialog edits a lamp command map: an on/off switch, a picked colour with
 * brightness, and a transition speed, each stored under an integer slot of cmd. Construction sizes
 * the window and wires the listeners. It then presets the controls from any entries already in cmd
 * (slot 11 switch, 2–4 R/G/B, 5 speed). Confirm clears and refills that same map from the
 * controls, hands it to taskListener.onTaskSet and dismisses. Cancel only dismisses, leaving cmd
 * untouched.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.utils.CommonUtils
import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView
import kotlin.math.ceil
import kotlin.math.max

class LampP4ConfigDialog(
    context: Context, var cmd: HashMap<Int, ControlFv>, private val taskListener: DeviceTaskListener
) : Dialog(context, R.style.menu_dialog_style) {
    /**
     * Last colour from the picker or from restored R/G/B slots; stays -1 until either sets it.
     */
    private var rgbColor = -1
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val viewId = v.id
            // Ids are compared, so any other clicked view, here the cancel button, takes the plain
            // dismiss branch.
            if (viewId == findViewById<Button>(R.id.confirmSure).id) {
                //点击确定
                cmd.clear()
                val boolCheck = findViewById<CheckBox>(R.id.boolCheck)
                if (boolCheck.isChecked) {
                    // The brightness progress goes in with the colour; the first three elements of
                    // the result fill slots 2, 3 and 4.
                    val rgbValue = RgbUtils.rgbColorToValue(rgbColor, findViewById<SeekBar>(R.id.valueSeek).progress)
                    val rfv = ControlFv("R", rgbValue[0], "", "R${rgbValue[0]}")
                    val gfv = ControlFv("G", rgbValue[1], "", "G${rgbValue[1]}")
                    val bfv = ControlFv("B", rgbValue[2], "", "B${rgbValue[2]}")
                    cmd[2] = rfv
                    cmd[3] = gfv
                    cmd[4] = bfv
                } else {
                    // When off, only slot 11 is written, with value 2, and no colour slots are
                    // sent.
                    val offFv = ControlFv("开关", 2, "", "关闭")
                    cmd[11] = offFv
                }
                // Each radio button maps to a fixed value in slot 5 (0, 16, 48, 80); if none is
                // checked, slot 5 stays absent.
                if (findViewById<RadioButton>(R.id.speed0).isChecked) {
                    val speed0 = ControlFv("速度", 0, "立即", "立即")
                    cmd[5] = speed0
                } else if (findViewById<RadioButton>(R.id.speed1).isChecked) {
                    val speed1 = ControlFv("速度", 16, "快", "快")
                    cmd[5] = speed1
                } else if (findViewById<RadioButton>(R.id.speed2).isChecked) {
                    val speed2 = ControlFv("速度", 48, "中", "中")
                    cmd[5] = speed2
                } else if (findViewById<RadioButton>(R.id.speed3).isChecked) {
                    val speed3 = ControlFv("速度", 80, "慢", "慢")
                    cmd[5] = speed3
                }
                // The listener receives the same map instance that was passed in, now rebuilt.
                taskListener.onTaskSet(cmd)
                dismiss()
            } else {
                dismiss()
            }
        }
    }

    init {

        setContentView(R.layout.dialog_lamp4_config)
        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val params = attributes
            // Width is 95% of the screen, e.g. 1080 px gives 1026.
            params.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.95).toInt()
            attributes = params
        }

        //开关监听
        findViewById<CheckBox>(R.id.boolCheck)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Hiding openView hides the colour and brightness controls while the lamp is
                    // off.
                    findViewById<LinearLayout>(R.id.openView).visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                }
            })
        //亮度调节监听
        findViewById<SeekBar>(R.id.valueSeek)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // The label shows half the progress rounded up, e.g. 7 gives 4. At 0 the label
                    // is left as it was and the switch is unchecked instead, which also hides
                    // openView.
                    if (progress > 0) {
                        findViewById<TextView>(R.id.valueSet).text =
                            ceil(progress / 2f).toInt().toString()
                    } else {
                        findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)

        val colorPickerView = findViewById<ColorPickerView>(R.id.colorPicker)
        colorPickerView.subscribe(object : ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                // Every picker change updates the stored colour and the preview swatch.
                rgbColor = color
                findViewById<View>(R.id.colorSet).setBackgroundColor(color)
            }
        })
        //初始值设置
        cmd[11]?.apply {
            // Only a stored value of 1 checks the switch; the R/G/B restore below can override it.
            findViewById<CheckBox>(R.id.boolCheck).isChecked = this.fv == 1
        }
        val rFv = cmd[2]
        if (rFv != null) {
            val gFv = cmd[3]
            val bFv = cmd[4]
            if (gFv != null && bFv != null) {
                // The channel sum doubles as brightness progress. For example, R=20, G=10, B=0
                // gives progress 30 and label 15. The colour is scaled so its largest channel
                // becomes 255, giving (255, 127, 0).
                val sumFv = rFv.fv + gFv.fv + bFv.fv
                val bool = sumFv > 0
                findViewById<CheckBox>(R.id.boolCheck).isChecked = sumFv > 0
                if (bool) {
                    val maxFv = max(max(rFv.fv, gFv.fv), bFv.fv)
                    val color = Color.rgb(
                        (255 * rFv.fv / maxFv.toDouble()).toInt(),
                        (255 * gFv.fv / maxFv.toDouble()).toInt(),
                        (255 * bFv.fv / maxFv.toDouble()).toInt()
                    )
                    rgbColor = color
                    findViewById<View>(R.id.colorSet).setBackgroundColor(color)
                    findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(color)
                    // Setting progress here also fires onProgressChanged, which writes the same
                    // label.
                    findViewById<SeekBar>(R.id.valueSeek).progress = sumFv
                    findViewById<TextView>(R.id.valueSet).text =
                        ceil(sumFv / 2f).toInt().toString()
                }
            }
            // Speed is restored only when slot 2 exists. Values other than the four known ones
            // leave the radio buttons unchanged.
            cmd[5]?.apply {
                when (this.fv) {
                    0 ->
                        findViewById<RadioButton>(R.id.speed0).isChecked = true
                    16 ->
                        findViewById<RadioButton>(R.id.speed1).isChecked = true
                    48 ->
                        findViewById<RadioButton>(R.id.speed2).isChecked = true
                    80 ->
                        findViewById<RadioButton>(R.id.speed3).isChecked = true
                }
            }
        }
    }
}
