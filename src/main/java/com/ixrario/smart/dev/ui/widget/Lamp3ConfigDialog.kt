/*
 * Edits a lamp command map keyed by integer (1 switch, 2 brightness, 3 colour temperature, 4
 * speed) in a dialog anchored to the bottom of the screen. The init block sizes the window,
 * registers the listeners and then loads any existing cmd entries into the controls. Confirm
 * clears and rebuilds cmd in place from the controls, hands it to taskListener.onTaskSet and
 * dismisses, while cancel leaves cmd untouched.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.utils.CommonUtils

class Lamp3ConfigDialog constructor(context: Context, var cmd: HashMap<Int, ControlFv>,
                                    private val taskListener: DeviceTaskListener) :
        Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.confirmSure -> {
                // Clearing first drops keys this pass does not write, such as an old key 1 once
                // the lamp has been switched on.
                cmd.clear()
                // 选择了开关
                if (findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                    // When on, no key 1 is sent, and the display text appends the raw progress, so
                    // progress 60 gives 亮度60.
                    cmd[2] = ControlFv("亮度",
                            findViewById<SeekBar>(R.id.valueSeek).progress,"",
                            "亮度${findViewById<SeekBar>(R.id.valueSeek).progress}")
                    cmd[3] = ControlFv("色温",
                            findViewById<SeekBar>(R.id.tempSeek).progress,"",
                            "色温${findViewById<SeekBar>(R.id.tempSeek).progress}")
                } else {
                    // Off is sent only as key 1 with value 0, without brightness or temperature.
                    cmd[1] = ControlFv("开关",0,"","关闭")
                }
                // 速度
                if (findViewById<RadioButton>(R.id.speed0).isChecked) {
                    cmd[4] = ControlFv("速度", 0, "立即", "立即")
                } else if (findViewById<RadioButton>(R.id.speed1).isChecked) {
                    cmd[4] = ControlFv("速度", 16, "快", "快")
                } else if (findViewById<RadioButton>(R.id.speed2).isChecked) {
                    cmd[4] = ControlFv("速度", 48, "中", "中")
                } else if (findViewById<RadioButton>(R.id.speed3).isChecked) {
                    cmd[4] = ControlFv("速度", 80, "慢", "慢")
                }
                taskListener.onTaskSet(cmd)
                dismiss()
            }
            R.id.confirmCancel -> dismiss()
            else -> dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_lamp3_config)

        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val lp = window.attributes
        val dm = CommonUtils.getDisplayMetrics(context)
        // The dialog takes 95 percent of the screen width, so a 1080 px wide screen gives 1026 px.
        lp.width = (dm.widthPixels * 0.95).toInt()
        window.attributes = lp

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)

        // This is registered before the prefill below, so checking the box from cmd also shows
        // both rows.
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { _, checked ->
            findViewById<LinearLayout>(R.id.lightView).visibility = if (checked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.tempView).visibility = if (checked) View.VISIBLE else View.GONE
        }
        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reaching 0 unchecks the switch and hides both rows, and the label keeps its last
                // non-zero value.
                if (progress > 0) {
                    findViewById<TextView>(R.id.valueSet).text = progress.toString()
                } else {
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<SeekBar>(R.id.tempSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tempSet).text = progress.toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // A positive key 2 value is read after this and forces the box checked even when key 1
        // says off.
        cmd[1]?.let {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = it.fv == 1
        }
        cmd[2]?.let {
            // A stored 0 restores nothing, leaving the seek bar and the box as they were.
            if (it.fv > 0) {
                findViewById<CheckBox>(R.id.boolCheck).isChecked = true
                findViewById<SeekBar>(R.id.valueSeek).progress = it.fv
            }
        }
        cmd[3]?.let { findViewById<SeekBar>(R.id.tempSeek).progress = it.fv }
        cmd[4]?.let {
            // Any other stored value checks no button, so confirming omits key 4 unless the user
            // picks one.
            when (it.fv) {
                0 -> findViewById<RadioButton>(R.id.speed0).isChecked = true
                16 -> findViewById<RadioButton>(R.id.speed1).isChecked = true
                48 -> findViewById<RadioButton>(R.id.speed2).isChecked = true
                80 -> findViewById<RadioButton>(R.id.speed3).isChecked = true
            }
        }
    }
}
