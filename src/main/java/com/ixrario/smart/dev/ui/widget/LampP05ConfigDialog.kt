/*
 * Presents a bottom-anchored dialog that edits a lamp command map keyed by channel number: keys 2
 * to 4 hold R, G and B, 5 holds W, 6 holds speed and 11 holds the switch state. On construction,
 * `init` reads any existing entries back into the checkbox, the RGB/CW radio group, the brightness
 * seek bar, the color picker and the speed radios. On confirm, the click listener clears the same
 * map, rebuilds it from the widgets and passes it to `DeviceTaskListener.onTaskSet`. Cancel only
 * dismisses.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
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

import kotlin.math.ceil

import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView

/**
 * `cmd` is mutated in place on confirm, so the caller's map and the one given to `onTaskSet` are
 * the same object.
 */
class LampP05ConfigDialog(
    context: Context,
    var cmd: HashMap<Int, ControlFv>,
    private val taskListener: DeviceTaskListener
) :
    Dialog(context, R.style.menu_dialog_style) {

    /**
     * Tracks the last picker color, or the color rebuilt from stored RGB values. It stays white if
     * neither ever sets it.
     */
    private var rgbColor: Int = Color.WHITE

    /**
     * Only the confirm button writes to `cmd`. Any other clicked view dismisses the dialog and
     * leaves the map untouched.
     */
    private val onClickListener = View.OnClickListener { v ->
        if (v.id == findViewById<Button>(R.id.confirmSure).id) {
            // Clearing first means keys not rewritten below, such as 11 when the lamp is on, are
            // dropped from the result.
            cmd.clear()
            if (findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                // In CW mode the seek progress goes to W and RGB are zeroed. The label shows half
                // the progress rounded up, so progress 99 gives 50.
                if (findViewById<RadioButton>(R.id.cw).isChecked) {
                    cmd[2] = ControlFv("R", 0, "", "")
                    cmd[3] = ControlFv("G", 0, "", "")
                    cmd[4] = ControlFv("B", 0, "", "")
                    cmd[5] = ControlFv(
                        "W",
                        findViewById<SeekBar>(R.id.valueSeek).progress,
                        "",
                        "亮度" + ceil(findViewById<SeekBar>(R.id.valueSeek).progress / 2f).toInt()
                    )
                } else {
                    // RGB mode passes the picked color and the progress to
                    // `RgbUtils.rgbColorToValue`. Elements 0 to 2 of the result become the R, G
                    // and B values, and W is zeroed.
                    RgbUtils.rgbColorToValue(
                        rgbColor,
                        findViewById<SeekBar>(R.id.valueSeek).progress
                    ).apply {
                        cmd[2] = ControlFv("R", this[0], "", "R" + this[0])
                        cmd[3] = ControlFv("G", this[1], "", "G" + this[1])
                        cmd[4] = ControlFv("B", this[2], "", "B" + this[2])
                        cmd[5] = ControlFv("W", 0, "", "")
                    }
                }
            } else {
                // When the checkbox is off, only key 11 with value 2 is written, and no R, G, B or
                // W entries are written.
                cmd[11] = ControlFv("开关", 2, "", "关闭")
            }
            // The speed radios map to 0, 16, 48 and 80. If none is checked, key 6 is left absent.
            if (findViewById<RadioButton>(R.id.speed0).isChecked) {
                cmd[6] = ControlFv("速度", 0, "立即", "立即")
            } else if (findViewById<RadioButton>(R.id.speed1).isChecked) {
                cmd[6] = ControlFv("速度", 16, "快", "快")
            } else if (findViewById<RadioButton>(R.id.speed2).isChecked) {
                cmd[6] = ControlFv("速度", 48, "中", "中")
            } else if (findViewById<RadioButton>(R.id.speed3).isChecked) {
                cmd[6] = ControlFv("速度", 80, "慢", "慢")
            }
            taskListener.onTaskSet(cmd)
            dismiss()
        } else {
            dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_lamp05_config)
        // Sizes the window to 95 percent of the screen width. For example, 1080 px gives 1026.
        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val params = attributes
            val metrics: DisplayMetrics =
                CommonUtils.getDisplayMetrics(context)
            params.width = (metrics.widthPixels * 0.95).toInt()
            attributes = params
        }
        // Hides the brightness and color controls when switched off. It also recomputes
        // color-panel visibility, because that panel depends on both the checkbox and the RGB
        // radio.
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { button, isChecked ->
            findViewById<LinearLayout>(R.id.openView).visibility =
                if (isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.colorView).visibility =
                if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
        }
        findViewById<RadioGroup>(R.id.rgbcw).setOnCheckedChangeListener { group, checkedId ->
            findViewById<LinearLayout>(R.id.colorView).visibility =
                if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
        }
        findViewById<SeekBar>(R.id.valueSeek)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress 0 means off. It unchecks the checkbox, which hides the controls
                    // through the listener above, and leaves the value text unchanged.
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
        // Each color the picker reports is stored for the confirm handler and shown in the preview
        // swatch.
        findViewById<ColorPickerView>(R.id.colorPicker).subscribe(object : ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                rgbColor = color
                findViewById<View>(R.id.colorSet).setBackgroundColor(color)
            }
        })
        // Treats switch value 1 as on. The RGB/W check below runs later and overrides this
        // whenever all four channels are present.
        cmd[11]?.let {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = it.fv == 1
        }
        // Restores state only when R, G, B and W are all present. Otherwise the widgets keep their
        // layout defaults.
        if (cmd[2] != null && cmd[3] != null && cmd[4] != null && cmd[5] != null) {
            cmd[2]!!.let { r ->
                cmd[3]!!.let { g ->
                    cmd[4]!!.let { b ->
                        cmd[5]!!.let { cw ->
                            val sumRGB = r.fv + g.fv + b.fv
                            // Any nonzero color or white value counts as on. RGB takes precedence
                            // over W when both are nonzero.
                            val isOpen = sumRGB > 0 || cw.fv > 0
                            findViewById<CheckBox>(R.id.boolCheck).isChecked = isOpen
                            if (isOpen) {
                                if (sumRGB > 0) {
                                    findViewById<RadioButton>(R.id.rgb).isChecked = true
                                    // scale the strongest channel up to full intensity
                                    val max = Math.max(Math.max(r.fv, g.fv), b.fv)
                                    // The stored values are divided by the largest channel so the
                                    // preview shows full intensity. For example, R20 G10 B0
                                    // becomes 255, 127, 0.
                                    rgbColor = Color.rgb(
                                        (r.fv * 255.0 / max).toInt(),
                                        (g.fv * 255.0 / max).toInt(),
                                        (b.fv * 255.0 / max).toInt()
                                    )
                                    findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
                                    findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(
                                        rgbColor
                                    )
                                    // Brightness in RGB mode is restored as the channel sum. In
                                    // the example above, 30 sets progress 30 and the label shows
                                    // 15.
                                    findViewById<SeekBar>(R.id.valueSeek).progress = sumRGB
                                    findViewById<TextView>(R.id.valueSet).text =
                                        ceil(sumRGB / 2f).toInt().toString()
                                } else {
                                    findViewById<RadioButton>(R.id.cw).isChecked = true
                                    findViewById<SeekBar>(R.id.valueSeek).progress = cw.fv
                                    findViewById<TextView>(R.id.valueSet).text =
                                        ceil(cw.fv / 2f).toInt().toString()
                                }
                            }
                        }
                    }
                }
            }
        }
        cmd[6]?.let {
            // A speed value outside 0, 16, 48 and 80 leaves the speed radios as the layout set
            // them.
            when (it.fv) {
                0 -> findViewById<RadioButton>(R.id.speed0).isChecked = true
                16 -> findViewById<RadioButton>(R.id.speed1).isChecked = true
                48 -> findViewById<RadioButton>(R.id.speed2).isChecked = true
                80 -> findViewById<RadioButton>(R.id.speed3).isChecked = true
                else -> {
                }
            }
        }
    }
}
