/*
 * Lets the user edit a lamp command map keyed by channel number (2–6 colour and white, 7 speed, 11
 * power) in a bottom dialog. The init block loads the layout, wires listeners, then sets the
 * controls from whatever entries `cmd` already holds. Confirm clears `cmd`, refills it from the
 * controls, hands it to `taskListener.onTaskSet` and dismisses. `rgbColor` is shared state: the
 * colour picker and the restore step write it, and confirm reads it.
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
import android.widget.RadioGroup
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

/**
 * `cmd` is both input and output: init reads it to preset the controls, and confirm clears this
 * same map instance and passes it to the listener.
 */
class LampP6ConfigDialog (context: Context, var cmd : HashMap<Int, ControlFv>, private val taskListener: DeviceTaskListener) : Dialog(context, R.style.menu_dialog_style){

    /**
     * Holds only the picked hue; brightness is applied separately from `valueSeek` when confirm
     * builds the R, G and B values.
     */
    private var rgbColor = Color.WHITE

    /**
     * Confirm and cancel share this listener; any view other than confirm only dismisses, leaving
     * `cmd` untouched.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            findViewById<Button>(R.id.confirmSure).id -> {

                // Clearing first stops keys from the other mode lingering; for example, after an
                // "off" save, keys 2–6 are absent.
                cmd.clear()

                // When power is checked, keys 2–6 are written and key 11 is not; when unchecked,
                // only key 11 (value 2) and speed are written.
                if (findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                    if (findViewById<RadioButton>(R.id.cw).isChecked) {
                        cmd[2] = ControlFv("R", 0, "", "")
                        cmd[3] = ControlFv("G", 0, "", "")
                        cmd[4] = ControlFv("B", 0, "", "")
                        cmd[5] = ControlFv("C", findViewById<SeekBar>(R.id.tempSeek).progress, "", "色温${findViewById<SeekBar>(R.id.tempSeek).progress}")
                        // The label halves the brightness progress and rounds up; progress 5 gives
                        // ceil(2.5) = 3.
                        cmd[6] = ControlFv("W", findViewById<SeekBar>(R.id.valueSeek).progress, "", "亮度${ceil((findViewById<SeekBar>(R.id.valueSeek).progress / 2.0f).toDouble()).toFloat().toInt()}")
                    } else {
                        // In colour mode, the picked hue and the brightness progress are combined
                        // by RgbUtils, and the C and W channels are zeroed.
                        val rgb = RgbUtils.rgbColorToValue(rgbColor, findViewById<SeekBar>(R.id.valueSeek).progress)
                        cmd[2] = ControlFv("R", rgb[0], "", "R${rgb[0]}")
                        cmd[3] = ControlFv("G", rgb[1], "", "G${rgb[1]}")
                        cmd[4] = ControlFv("B", rgb[2], "", "B${rgb[2]}")
                        cmd[5] = ControlFv("C", 0, "", "")
                        cmd[6] = ControlFv("W", 0, "", "")
                    }
                } else {
                    cmd[11] = ControlFv("开关", 2, "", "关闭")
                }

                when{
                    findViewById<RadioButton>(R.id.speed0).isChecked ->{
                        cmd[7] = ControlFv("速度", 0, "立即", "立即")
                    }
                    findViewById<RadioButton>(R.id.speed1).isChecked ->{
                        cmd[7] = ControlFv("速度", 16, "快", "快")
                    }
                    findViewById<RadioButton>(R.id.speed2).isChecked ->{
                        cmd[7] = ControlFv("速度", 48, "中", "中")
                    }
                    findViewById<RadioButton>(R.id.speed3).isChecked ->{
                        cmd[7] = ControlFv("速度", 80, "慢", "慢")
                    }
                }

                taskListener.onTaskSet(cmd)
                dismiss()
            }
            else -> {
                dismiss()
            }
        }
    }

    /**
     * Listeners are attached before the restore code below. That way, setting the checkbox and
     * radios there also fires them, updating panel visibility and labels.
     */
    init {
        setContentView(R.layout.dialog_lamp6_config)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val lp = window.attributes
        // The dialog takes 95% of the screen width.
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.95).toInt()
        window.attributes = lp

        // The mode panels are only meaningful while power is on, so their visibility is recomputed
        // from the radio state each time it toggles.
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.openView).visibility = if (isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.colorView).visibility = if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.tempView).visibility = if (findViewById<RadioButton>(R.id.cw).isChecked) View.VISIBLE else View.GONE
        }

        findViewById<RadioGroup>(R.id.rgbcw).setOnCheckedChangeListener{_, _ ->
            findViewById<LinearLayout>(R.id.colorView).visibility = if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.tempView).visibility = if (findViewById<RadioButton>(R.id.cw).isChecked) View.VISIBLE else View.GONE
        }

        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // A brightness of 0 switches power off instead of updating the label, so the label
                // keeps its last nonzero value. Otherwise it shows progress/2 rounded up, e.g. 7 →
                // 4.
                if (progress > 0) {
                    findViewById<TextView>(R.id.valueSet).text = ceil((progress / 2.0f).toDouble()).toFloat().toInt().toString()
                } else {
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<SeekBar>(R.id.tempSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tempSet).text = progress.toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)

        // Only the hue swatch changes here; brightness is not touched.
        findViewById<ColorPickerView>(R.id.colorPicker).subscribe(object : ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                rgbColor = color
                findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
            }
        })

        // Power is on only when key 11 equals 1; any other value, such as the 2 written on "off",
        // unchecks it. The colour restore below can override this.
        cmd[11]?.run {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = fv == 1
        }

        // Restore the previous colour / temperature settings; the innermost receiver is cmd[6]
        cmd[2]?.run {
            cmd[3]?.run {
                cmd[4]?.run {
                    cmd[5]?.run {
                        cmd[6]?.run {
                            // `this` is cmd[6], the W channel. Power counts as on if any RGB
                            // channel or W is positive.
                            val v = cmd[2]!!.fv + cmd[3]!!.fv + cmd[4]!!.fv
                            val r = v > 0 || this.fv > 0

                            findViewById<CheckBox>(R.id.boolCheck).isChecked = r
                            if (r)
                            {
                                if (v > 0) {
                                    findViewById<RadioButton>(R.id.rgb).isChecked = true
                                    // Since v > 0, at least one channel is positive, so `max` is
                                    // never zero. Channels are scaled so the largest reaches 255.
                                    // For example, (10, 5, 0) gives (255, 127, 0), and the
                                    // brightness progress becomes the sum, 15.
                                    val max = max(max(cmd[2]!!.fv, cmd[3]!!.fv), cmd[4]!!.fv)
                                    rgbColor = Color.rgb((255.0 * cmd[2]!!.fv / max).toInt(), (255.0 * cmd[3]!!.fv / max).toInt(), (255.0 * cmd[4]!!.fv / max).toInt())
                                    findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
                                    findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
                                    findViewById<SeekBar>(R.id.valueSeek).progress = v
                                    findViewById<TextView>(R.id.valueSet).text = ceil((v / 2.0f).toDouble()).toFloat().toInt().toString()
                                } else {
                                    // This branch runs when RGB are all zero and W is positive, so
                                    // the dialog reopens in colour-temperature mode.
                                    findViewById<RadioButton>(R.id.cw).isChecked = true
                                    findViewById<SeekBar>(R.id.tempSeek).progress = cmd[5]!!.fv
                                    findViewById<TextView>(R.id.tempSet).text = cmd[5]!!.fv.toString()
                                    findViewById<SeekBar>(R.id.valueSeek).progress = cmd[6]!!.fv
                                    findViewById<TextView>(R.id.valueSet).text = ceil((cmd[6]!!.fv / 2.0f).toDouble()).toFloat().toInt().toString()
                                }
                            }
                        }
                    }
                }
            }
        }

        // A speed value other than these four leaves the radios as the layout set them.
        cmd[7]?.run {
            when(fv) {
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
