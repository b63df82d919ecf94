/*
 * A bottom-anchored lamp settings dialog that edits a caller-owned map of ControlFv entries keyed
 * by channel number. On construction it reads any existing entries to preset the on/off checkbox,
 * brightness bar, colour picker and speed buttons. On confirm it clears and refills that same map
 * from the widgets and passes it to the listener. The picker callback stores the chosen colour in
 * rgbColor, which the confirm handler reads to choose between white-only and RGB output.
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

/**
 * 废弃
 */
@Deprecated("废弃")
class Lamp5ConfigDialog(context: Context, var cmd: HashMap<Int, ControlFv>,
                        private val taskListener: DeviceTaskListener) : Dialog(context, R.style.menu_dialog_style) {
    /**
     * -1 selects the white-only branch on confirm; Color.WHITE is also -1 as an int, so picking
     * pure white or pressing colorWhite ends up there too.
     */
    private var rgbColor = -1

    /**
     * Shared by three buttons and dispatched by view id; any click other than confirm or
     * colorWhite, which here is cancel, just dismisses.
     */
    private val onClickListener = View.OnClickListener { v ->
        val id = v.id
        if (id == findViewById<Button>(R.id.confirmSure).id) {
            // Cleared first so no stale keys survive: when switched off, only keys 1 and 6 are
            // written.
            cmd.clear()
            if (findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                // White mode zeroes R, G and B and puts the bar's progress on W, for example 40
                // gives the label "W40".
                if (rgbColor == -1) {
                    cmd[2] = ControlFv("R", 0, "", "")
                    cmd[3] = ControlFv("G", 0, "", "")
                    cmd[4] = ControlFv("B", 0, "", "")
                    cmd[5] = ControlFv("W", findViewById<SeekBar>(R.id.valueSeek).progress, "", "W${findViewById<SeekBar>(R.id.valueSeek).progress}")
                } else {
                    // The first three values of the returned array become R, G and B, and W is
                    // zeroed.
                    RgbUtils.rgbColorToValue(rgbColor, findViewById<SeekBar>(R.id.valueSeek).progress).let {
                        cmd[2] = ControlFv("R", it[0], "", "R${it[0]}")
                        cmd[3] = ControlFv("G", it[1], "", "G${it[1]}")
                        cmd[4] = ControlFv("B", it[2], "", "B${it[2]}")
                        cmd[5] = ControlFv("W", 0, "", "")
                    }
                }
            } else {
                cmd[1] = ControlFv("开关", 0, "", "关闭")
            }
            when {
                // If no speed button is checked, key 6 is left out of the map.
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
            // The listener receives the same map instance the caller passed in.
            taskListener.onTaskSet(cmd)
            dismiss()
        } else if (id == findViewById<View>(R.id.colorWhite).id) {
            findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(Color.WHITE)
        } else {
            dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_lamp5_config)

        window!!.setGravity(Gravity.BOTTOM)
        val attributes = window!!.attributes
        // For example, a 1080 px wide display gives a 1026 px dialog.
        attributes.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.95).toInt()
        window!!.attributes = attributes

        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.lightView).visibility = if (isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.colorView).visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // At zero the label is left unchanged; unchecking the box hides the brightness and
                // colour rows through the checkbox listener.
                if (progress > 0) {
                    findViewById<TextView>(R.id.valueSet).text = "$progress"
                } else {
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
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

        // Key 1 is read only here; the sum of channels below overrides this checked state when
        // keys 2 to 5 exist.
        cmd[1]?.let {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = it.fv == 1
        }
        // Restores values only when all four channel keys 2 to 5 are present; brightness is their
        // sum.
        cmd[2]?.let { r ->
            cmd[3]?.let { g ->
                cmd[4]?.let { b ->
                    cmd[5]?.let { w ->
                        val value = r.fv + g.fv + b.fv + w.fv
                        if (w.fv > 0) {
                            rgbColor = -1
                        } else {
                            // The largest channel is scaled to 255: R=20, G=10, B=0 gives a
                            // brightness of 30 and rgb(255,127,0). If all three are zero, 0/0 is
                            // NaN, and toInt turns it into 0, so the result is black.
                            val max: Int = maxOf(r.fv, g.fv, b.fv)
                            rgbColor = Color.rgb((r.fv * 255.0 / max).toInt(), (g.fv * 255.0 / max).toInt(), (b.fv * 255.0 / max).toInt())
                        }
                        findViewById<SeekBar>(R.id.valueSeek).progress = value
                        findViewById<TextView>(R.id.valueSet).text = "$value"
                        findViewById<CheckBox>(R.id.boolCheck).isChecked = value > 0

                        findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
                        findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
                    }
                }
            }
        }

        cmd[6]?.let {
            // Any speed value other than these four leaves every speed button unchanged.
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
