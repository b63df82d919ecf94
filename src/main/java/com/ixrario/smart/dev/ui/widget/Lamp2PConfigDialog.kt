/*
 * Bottom-anchored dialog that edits a lamp task in the cmd map and passes it to taskListener on
 * confirm. It reuses the same layout and widget flow as the other lamp dialog, but it stores the
 * off state under key 11 instead of key 1. The init block preloads the checkbox from keys 11 and 2
 * and the speed radio from key 3. Confirm clears cmd and rebuilds it from the widgets.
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

class Lamp2PConfigDialog(context: Context, var cmd: HashMap<Int, ControlFv>,
                        private val taskListener: DeviceTaskListener) : Dialog(context, R.style.menu_dialog_style) {
    private val onClickListener = View.OnClickListener {
        when(it.id){
            R.id.confirmSure -> {
                // Clearing drops any key from the incoming task that the widgets no longer select,
                // such as an old brightness entry after the user unticks.
                cmd.clear()
                if(findViewById<CheckBox>(R.id.boolCheck).isChecked){
                    cmd[2] = ControlFv("亮度",findViewById<SeekBar>(R.id.valueSeek).progress,"","亮度"+findViewById<SeekBar>(R.id.valueSeek).progress)
                }else{
                    // When unticked, the off entry is written under key 11 with fv 2. The preload
                    // reads key 11 as ticked only when fv equals 1, so a saved off entry reopens
                    // unticked.
                    cmd[11] = ControlFv("开关",2,"","关闭")
                }
                // With no speed radio checked, key 3 is omitted.
                if(findViewById<RadioButton>(R.id.speed0).isChecked){
                    cmd[3] = ControlFv("速度",0,"立即","立即")
                }else if(findViewById<RadioButton>(R.id.speed1).isChecked){
                    cmd[3] = ControlFv("速度",16,"快","快")
                }else if(findViewById<RadioButton>(R.id.speed2).isChecked){
                    cmd[3] = ControlFv("速度",48,"中","中")
                }else if(findViewById<RadioButton>(R.id.speed3).isChecked){
                    cmd[3] = ControlFv("速度",80,"慢","慢")
                }
                taskListener.onTaskSet(cmd)
            }
            R.id.confirmCancel -> {}
        }
        // Both buttons reach this, so cancel closes the dialog without calling the listener.
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_lamp2_config)
        window!!.let {
            it.setGravity(Gravity.BOTTOM)
            val lp = it.attributes
            lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.95).toInt()
            it.attributes = lp
        }
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener { p0, checked ->
            findViewById<LinearLayout>(R.id.lightView).visibility = if (checked) View.VISIBLE else View.GONE
        }
        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // Dragging to 0 unticks the checkbox and hides the row, which steers confirm
                // toward the key 11 entry.
                if(p1 > 0){
                    findViewById<TextView>(R.id.valueSet).text = p1.toString()
                }else{
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })
        // Key 2 is checked after key 11, so a positive brightness wins and ticks the checkbox.
        cmd[11]?.let {
            findViewById<CheckBox>(R.id.boolCheck).isChecked = (it.fv == 1)
        }
        cmd[2]?.let {
            if(it.fv > 0){
                findViewById<CheckBox>(R.id.boolCheck).isChecked = true
                findViewById<SeekBar>(R.id.valueSeek).progress = it.fv
            }
        }
        // An unmatched speed value selects no radio from the map.
        cmd[3]?.let {
            when(it.fv){
                0->findViewById<RadioButton>(R.id.speed0).isChecked = true
                16->findViewById<RadioButton>(R.id.speed1).isChecked = true
                48->findViewById<RadioButton>(R.id.speed2).isChecked = true
                80->findViewById<RadioButton>(R.id.speed3).isChecked = true
            }
        }
    }
}
