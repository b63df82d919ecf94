/*
 * Bottom dialog that edits a lamp task held in a map keyed 1 to 6 (switch, R, G, B, W, speed). The
 * init block first wires the listeners, then reads the incoming map to preset the checkbox, RGB/CW
 * mode, brightness bar, colour and speed. Confirming clears that same map, refills it from the
 * current controls and hands it to DeviceTaskListener.onTaskSet, and either button then dismisses
 * the dialog. The picked colour lives in rgbColor, which the colour picker or the restore step
 * writes and the confirm step reads.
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
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.utils.CommonUtils

import java.util.HashMap
import kotlin.math.ceil

import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView

class Lamp05ConfigDialog(context: Context, var cmd:HashMap<Int,ControlFv>, private val taskListener: DeviceTaskListener) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * This colour stays the default until the picker or a stored RGB entry replaces it, and only
     * RGB mode reads it.
     */
    private var rgbColor = Color.WHITE

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val viewId = v!!.id
            if (viewId == findViewById<Button>(R.id.confirmSure).id) {
                //点亮熄灭
                cmd.clear()
                if(findViewById<CheckBox>(R.id.boolCheck).isChecked){
                    // CW mode zeroes R, G and B and puts the bar value in W. Its label halves the
                    // value and rounds up, so progress 7 shows 亮度4.
                    if(findViewById<RadioButton>(R.id.cw).isChecked){
                        cmd.put(2,ControlFv("R",0,"",""))
                        cmd.put(3,ControlFv("G",0,"",""))
                        cmd.put(4,ControlFv("B",0,"",""))
                        cmd.put(5,ControlFv("W",findViewById<SeekBar>(R.id.valueSeek).progress,"","亮度"+ceil((findViewById<SeekBar>(R.id.valueSeek).progress/2f)).toInt()))
                    }else{
                        // RGB mode lets RgbUtils.rgbColorToValue derive the three channel values
                        // from the picked colour and the bar value, and W is set to 0.
                        val rgbSet = RgbUtils.rgbColorToValue(rgbColor,findViewById<SeekBar>(R.id.valueSeek).progress)
                        cmd.put(2,ControlFv("R",rgbSet[0],"","R"+rgbSet[0]))
                        cmd.put(3,ControlFv("G",rgbSet[1],"","G"+rgbSet[1]))
                        cmd.put(4,ControlFv("B",rgbSet[2],"","B"+rgbSet[2]))
                        cmd.put(5,ControlFv("W",0,"",""))
                    }
                }else{
                    // When the lamp is off, only the switch entry is written, with value 0.
                    cmd.put(1,ControlFv("开关",0,"","关闭"))
                }

                //速度
                if(findViewById<RadioButton>(R.id.speed0).isChecked){
                    cmd.put(6,ControlFv("速度",0,"立即","立即"))
                }else if (findViewById<RadioButton>(R.id.speed1).isChecked){
                    cmd.put(6,ControlFv("速度",16,"快","快"))
                }else if (findViewById<RadioButton>(R.id.speed2).isChecked){
                    cmd.put(6,ControlFv("速度",48,"中","中"))
                }else if (findViewById<RadioButton>(R.id.speed3).isChecked){
                    cmd.put(6,ControlFv("速度",80,"慢","慢"))
                }

                taskListener.onTaskSet(cmd)
            }



            dismiss()
        }
    }
    init {
        setContentView(R.layout.dialog_lamp05_config)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)

        val lp = window.attributes
        val displayMetrics = CommonUtils.getDisplayMetrics(context)
        lp.width  = (displayMetrics.widthPixels * 0.95).toInt()
        window.attributes = lp

        //开关
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                // The on-state controls show only while the box is checked, and colorView shows
                // only in RGB mode.
                findViewById<LinearLayout>(R.id.openView).visibility = if(isChecked) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.colorView).visibility = if(findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
            }
        })

        //rgb
        findViewById<RadioGroup>(R.id.rgbcw).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                findViewById<LinearLayout>(R.id.colorView).visibility = if(findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE

            }
        })
        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Dragging to 0 unchecks the switch, which through its listener hides the on-state
                // controls. Above 0 the shown value is ceil(progress/2), so 100 shows 50.
                if(progress>0){
                    findViewById<TextView>(R.id.valueSet).setText(ceil((progress/2f)).toInt().toString())
                }else{
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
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
        // The listeners are registered before these restores, so setting checked states here also
        // updates visibility.
        cmd.get(1)?.let {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = (it.fv == 1)
        }


        // This runs only when all four channel entries exist, and its result overrides key 1. The
        // lamp counts as on if R+G+B or W is above 0.
        cmd.get(2)?.let {
            cmd.get(3)?.let { itg->
                cmd.get(4)?.let { itb->
                    cmd.get(5)?.let { itw->
                        var progress = it.fv+itg.fv+itb.fv

                        val boolOpen = (progress >0) || (itw.fv>0)
                        findViewById<CheckBox>(R.id.boolCheck).isChecked = boolOpen

                        if(boolOpen){
                            if(progress>0){
                                findViewById<RadioButton>(R.id.rgb).isChecked = true
                                // The stored channels are scaled so the largest becomes 255: R=40,
                                // G=20, B=0 give rgb(255,127,0), while the bar gets the sum 60.
                                val maxRgb = Math.max(Math.max(it.fv,itg.fv),itb.fv)
                                val tmp = 255
                                rgbColor = Color.rgb((it.fv*tmp/maxRgb),(itg.fv*tmp/maxRgb),(itb.fv*tmp/maxRgb))
                                findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)


                                findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
                                findViewById<SeekBar>(R.id.valueSeek).progress = progress
                                findViewById<TextView>(R.id.valueSet).setText(ceil((progress/2f)).toInt().toString())
                            }else{
                                // With no RGB value the lamp is in CW mode, and the bar takes W
                                // directly.
                                findViewById<RadioButton>(R.id.cw).isChecked = true
                                findViewById<SeekBar>(R.id.valueSeek).progress = itw.fv
                                findViewById<TextView>(R.id.valueSet).setText(ceil((itw.fv/2f)).toInt().toString())
                            }
                        }
                    }
                }
            }

        }

        //速度
        cmd.get(6)?.let {
            // Values outside these four leave the speed buttons as the layout sets them.
            when(it.fv){
                0x50->findViewById<RadioButton>(R.id.speed3).isChecked = true
                0x30->findViewById<RadioButton>(R.id.speed2).isChecked = true
                0x10->findViewById<RadioButton>(R.id.speed1).isChecked = true
                0x00->findViewById<RadioButton>(R.id.speed0).isChecked = true
            }
        }

    }

}
