/*
 * A bottom-anchored dialog edits one lamp task, held as a map of control values keyed by slot, and
 * hands the map back through the listener. On open, init reads slots 1 to 5 to preset the switch
 * checkbox, the color swatch and picker, the brightness seek bar and the speed radio buttons. The
 * picker callback keeps the latest color in rgbColor. Confirm rebuilds the map from the widgets,
 * calls onTaskSet and dismisses; any other clicked view only dismisses.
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
import kotlin.math.ceil
import kotlin.math.max

class Lamp4ConfigDialog(context: Context, var cmd: HashMap<Int,ControlFv>, private val taskListener: DeviceTaskListener)
    : Dialog(context, R.style.menu_dialog_style) {
    private var rgbColor = Color.WHITE
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            // Only the confirm button matches here, so the cancel button falls to the else branch.
            findViewById<Button>(R.id.confirmSure).id -> {
                // The map is the caller's own object, so clearing it drops stale slots and changes
                // it in place.
                cmd.clear()
                if(findViewById<CheckBox>(R.id.boolCheck).isChecked){
                    val values = RgbUtils.rgbColorToValue(rgbColor,
                        findViewById<SeekBar>(R.id.valueSeek).progress)
                    // When the switch is on, slots 2 to 4 get the three channel values and slot 1
                    // stays absent; when it is off, only slot 1 is written, with 0.
                    cmd[2] = ControlFv("R",values[0],"","R"+values[0])
                    cmd[3] = ControlFv("G",values[1],"","G"+values[1])
                    cmd[4] = ControlFv("B",values[2],"","B"+values[2])
                }else
                    cmd[1] = ControlFv("开关",0,"","关闭")
                // If no speed button is checked, slot 5 is left out.
                if(findViewById<RadioButton>(R.id.speed0).isChecked){
                    cmd[5] = ControlFv("速度",0,"立即","立即")
                }else if(findViewById<RadioButton>(R.id.speed1).isChecked){
                    cmd[5] = ControlFv("速度",16,"快","快")
                }else if(findViewById<RadioButton>(R.id.speed2).isChecked){
                    cmd[5] = ControlFv("速度",48,"中","中")
                }else if(findViewById<RadioButton>(R.id.speed3).isChecked){
                    cmd[5] = ControlFv("速度",80,"慢","慢")
                }
                taskListener.onTaskSet(cmd)
                dismiss()
            }
            else -> dismiss()
        }
    }
    init {
        setContentView(R.layout.dialog_lamp4_config)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val p = window.attributes
        val d = CommonUtils.getDisplayMetrics(context)
        // The dialog is 95% of the screen width, e.g. 1080 px gives 1026 px.
        p.width = (d.widthPixels * 0.95).toInt()
        window.attributes = p
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.openView).visibility = if (isChecked)
            {View.VISIBLE} else{View.GONE}
        }
        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label shows half the progress rounded up, e.g. 7 shows 4; dragging to 0
                // unchecks the switch, which hides openView through the checkbox listener.
                if(progress>0){
                    findViewById<TextView>(R.id.valueSet).text = ceil(progress/2.0f).toInt().toString()
                }else{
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
        findViewById<ColorPickerView>(R.id.colorPicker).subscribe(object : ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                rgbColor = color
                findViewById<View>(R.id.colorSet).setBackgroundColor(color)
            }
        })
        cmd[1]?.let { findViewById<CheckBox>(R.id.boolCheck).isChecked = (it.fv == 1)}
        val r=cmd[2];val g=cmd[3];val b=cmd[4]; if(r!=null&&g!=null&&b!=null){
        val rm = r.fv+g.fv+b.fv
        findViewById<CheckBox>(R.id.boolCheck).isChecked = (rm >0)
        if(rm>0){
            // Scale the channels so the strongest one becomes 255
            val m = max(max(r.fv,g.fv),b.fv)
            // m is positive because rm > 0 means some channel is positive. For example, r=40,
            // g=20, b=0 gives m=40 and color (255,127,0); rm=60 puts the seek bar at 60 and the
            // label at 30.
            rgbColor = Color.rgb((255.0*r.fv/m).toInt(),(255.0*g.fv/m).toInt(),(255.0*b.fv/m).toInt())
            findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
            findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
            findViewById<SeekBar>(R.id.valueSeek).progress = rm
            findViewById<TextView>(R.id.valueSet).text = ceil(rm/2.0f).toInt().toString()
        }}
        cmd[5]?.let {
            // Any other speed value leaves the radio buttons as the layout sets them.
            when(it.fv){
                0 -> findViewById<RadioButton>(R.id.speed0).isChecked = true
                16 -> findViewById<RadioButton>(R.id.speed1).isChecked = true
                48 -> findViewById<RadioButton>(R.id.speed2).isChecked = true
                80 -> findViewById<RadioButton>(R.id.speed3).isChecked = true
            }
        }
    }
}
