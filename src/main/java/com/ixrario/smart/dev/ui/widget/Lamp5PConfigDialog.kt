/*
 * Bottom-anchored dialog that edits a lamp's settings held in an Int-keyed map of ControlFv: keys
 * 2 to 5 carry R, G, B and W levels, 6 a speed code and 11 the switch. The init block wires
 * listeners first, then reads any existing entries back into the checkbox, brightness seek bar,
 * color picker and speed radio buttons. Picker callbacks keep rgbColor current. On confirm the
 * click listener clears the same map, refills it from the widgets, passes it to
 * taskListener.onTaskSet and dismisses.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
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

@Deprecated("废弃")
class Lamp5PConfigDialog(
    context: Context,
    var cmd: HashMap<Int, ControlFv>,
    private val taskListener: DeviceTaskListener
) :
    Dialog(context, R.style.menu_dialog_style) {

    /**
     * Last color from the picker or derived from cmd in init; an exact white selects the W channel
     * instead of RGB on confirm.
     */
    private var rgbColor = Color.WHITE

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                // The when compares resolved R.id values. Any other registered view, here the
                // cancel button, falls to the else branch and only dismisses.
                findViewById<Button>(R.id.confirmSure).id -> {
                    // Clears the caller's map in place, so stale keys (such as 11 once the lamp is
                    // on again) are dropped, and the same map instance is what onTaskSet receives.
                    cmd.clear()
                    if (findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                        // Only exact Color.WHITE takes this path: brightness goes to W alone, with
                        // R, G and B at zero.
                        if (rgbColor == Color.WHITE) {
                            cmd[2] = ControlFv("R", 0, "", "")
                            cmd[3] = ControlFv("G", 0, "", "")
                            cmd[4] = ControlFv("B", 0, "", "")
                            cmd[5] =
                                ControlFv("W", findViewById<SeekBar>(R.id.valueSeek).progress, "", "W" + findViewById<SeekBar>(R.id.valueSeek).progress)
                        } else {
                            // The chosen color and the seek bar brightness are turned into three
                            // values used as R, G and B, and W is zeroed.
                            val rgb = RgbUtils.rgbColorToValue(
                                rgbColor,
                                findViewById<SeekBar>(R.id.valueSeek).progress
                            )
                            cmd[2] = ControlFv("R", rgb[0], "", "R" + rgb[0])
                            cmd[3] = ControlFv("G", rgb[1], "", "G" + rgb[1])
                            cmd[4] = ControlFv("B", rgb[2], "", "B" + rgb[2])
                            cmd[5] = ControlFv("W", 0, "", "")
                        }
                    } else {//关灯
                        // Off is sent as value 2 on key 11 with no color keys, while init treats
                        // only 1 as on.
                        cmd[11] = ControlFv("开关", 2, "", "关闭")
                    }
                    //速度
                    when {
                        // Speed codes 0, 16, 48 and 80 must match the when in init; if no radio is
                        // checked, key 6 is not written.
                        findViewById<RadioButton>(R.id.speed0).isChecked -> {
                            cmd[6] = ControlFv("速度", 0, "立即", "立即")
                        }
                        findViewById<RadioButton>(R.id.speed1).isChecked -> {
                            cmd[6] = ControlFv("速度", 16, "快", "快")
                        }
                        findViewById<RadioButton>(R.id.speed2).isChecked -> {
                            cmd[6] = ControlFv("速度", 48, "中", "中")
                        }
                        findViewById<RadioButton>(R.id.speed3).isChecked -> {
                            cmd[6] = ControlFv("速度", 80, "慢", "慢")
                        }
                    }
                    taskListener.onTaskSet(cmd)
                    dismiss()
                }
                findViewById<View>(R.id.colorWhite).id -> {
                    // Only resets the picker; rgbColor and the swatch follow through the picker's
                    // observer.
                    findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(Color.WHITE)
                }
                else -> {
                    dismiss()
                }
            }
        }
    }

    init {
        setContentView(R.layout.dialog_lamp5_config)
        val window = window
        window!!.setGravity(Gravity.BOTTOM)
        val layoutParams = window.attributes
        layoutParams.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.95).toInt()
        window.attributes = layoutParams

        // Shows or hides both panels with the switch. These listeners are set before cmd is read
        // below, so restored state also updates visibility and the label.
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.lightView).visibility =
                if (isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.colorView).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Dragging to 0 unchecks the switch, which hides the panels through the checkbox
                // listener; the label keeps its last non-zero value.
                if (progress > 0) {
                    findViewById<TextView>(R.id.valueSet).text = progress.toString()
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
        findViewById<View>(R.id.colorWhite).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<ColorPickerView>(R.id.colorPicker).subscribe(object : ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                rgbColor = color
                findViewById<View>(R.id.colorSet).setBackgroundColor(color)
            }
        })

        cmd[11]?.let {
            // Checked only when fv is 1; the brightness restore below can override this.
            findViewById<CheckBox>(R.id.boolCheck).isChecked = it.fv == 1
        }

        // Restores only when all four channel keys exist. Brightness is the sum of the channels,
        // and for a color each channel is scaled so the largest becomes 255, e.g. R40 G20 B0 W0
        // gives bright 60 and Color.rgb(255, 127, 0).
        cmd[2]?.let { fv2 ->
            cmd[3]?.let { fv3 ->
                cmd[4]?.let { fv4 ->
                    cmd[5]?.let { fv5 ->
                        val bright: Int = fv2.fv + fv3.fv + fv4.fv + fv5.fv //亮度值
                        if (fv5.fv <= 0) {
                            val maxSt: Int = fv2.fv.coerceAtLeast(fv3.fv).coerceAtLeast(fv4.fv)
                            rgbColor = Color.rgb(
                                (255.0 * fv2.fv / maxSt).toInt(),
                                (255.0 * fv3.fv / maxSt).toInt(),
                                (255.0 * fv4.fv / maxSt).toInt()
                            )
                        } else {
                            // Any positive W is shown as white whatever R, G and B hold.
                            rgbColor = Color.WHITE
                        }
                        findViewById<SeekBar>(R.id.valueSeek).progress = bright
                        findViewById<TextView>(R.id.valueSet).text = bright.toString()
                        // Overrides the key 11 result: a zero sum leaves the switch off and the
                        // panels hidden.
                        findViewById<CheckBox>(R.id.boolCheck).isChecked = bright > 0
                        //灯色
                        findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
                        findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
                    }
                }
            }
        }
        //速度
        cmd[6]?.let {
            // Values other than these four codes leave the radio buttons as the layout set them.
            when (it.fv) {
                0 -> {
                    findViewById<RadioButton>(R.id.speed0).isChecked = true
                }
                16 -> {
                    findViewById<RadioButton>(R.id.speed1).isChecked = true
                }
                48 -> {
                    findViewById<RadioButton>(R.id.speed2).isChecked = true
                }
                80 -> {
                    findViewById<RadioButton>(R.id.speed3).isChecked = true
                }
            }
        }
    }
}
