/*
 * Shows a bottom dialog for editing one six-color lamp task, held as a map of ControlFv values
 * keyed by the index in the class comment (1 switch, 2–4 R/G/B, 5 temperature, 6 brightness, 7
 * speed). The constructor sizes the window, wires the view listeners and only then fills the views
 * from the incoming map, so the listeners also apply visibility and label updates during that
 * prefill. On confirm, the click listener clears the same map, rebuilds it from the views and
 * hands it to the task listener. Cancel only dismisses.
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
import kotlin.math.ceil
import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView

/**
 * 六彩灯bleMsg.fv
 *灯开关=1 1-0 1-1
 *Rr=2
 *Gg=3
 *Bb=4
 *temp=5
 *亮度=6
 *速度=7 0-立即设置  16-快速 48-中速 80-慢速

 */
class Lamp6ConfigDialog: Dialog {

    /**
     * Color last reported by the picker, or the one rebuilt from the incoming map. It stays white
     * until either sets it and is read only on confirm in RGB mode.
     */
    private var rgbColor = Color.WHITE

    /**
     * The constructor stores the caller's map itself rather than a copy, so the clear and rewrite
     * on confirm change the map the caller passed in.
     */
    lateinit var cmd: HashMap<Int, ControlFv>

    private lateinit var taskListener: DeviceTaskListener

    private val onClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {
            // Any view other than the confirm button, in practice cancel, falls to the else branch
            // and dismisses without notifying the listener.
            if (view.id == findViewById<Button>(R.id.confirmSure).id) {
                // The map is cleared first, so keys the chosen mode does not write stay absent.
                // With the switch on, key 1 is never written. With it off, only keys 1 and 7
                // remain.
                this@Lamp6ConfigDialog.cmd.clear()
                if (this@Lamp6ConfigDialog.findViewById<CheckBox>(R.id.boolCheck).isChecked) {
                    if (this@Lamp6ConfigDialog.findViewById<RadioButton>(R.id.cw).isChecked) {
                        this@Lamp6ConfigDialog.cmd[2] = ControlFv("R", 0, "", "")
                        this@Lamp6ConfigDialog.cmd[3] = ControlFv("G", 0, "", "")
                        this@Lamp6ConfigDialog.cmd[4] = ControlFv("B", 0, "", "")
                        // Cold/warm mode zeroes the three color channels and sends temperature and
                        // brightness as raw seek progress.
                        this@Lamp6ConfigDialog.cmd[5] = ControlFv("C", this@Lamp6ConfigDialog.findViewById<SeekBar>(R.id.tempSeek).progress, "", "色温" + this@Lamp6ConfigDialog.findViewById<SeekBar>(R.id.tempSeek).progress)
                        // The label halves the progress and rounds up, matching the on-screen
                        // value: progress 7 gives 3.5, shown as "4".
                        this@Lamp6ConfigDialog.cmd[6] = ControlFv("W", this@Lamp6ConfigDialog.findViewById<SeekBar>(R.id.valueSeek).progress, "", "亮度" + ceil(this@Lamp6ConfigDialog.findViewById<SeekBar>(R.id.valueSeek).progress / 2.0f).toInt().toString())
                    } else {
                        // Indexes 0, 1 and 2 of the returned array are taken as the R, G and B
                        // channel values. Temperature and brightness are zeroed in this mode.
                        val rgbValue = RgbUtils.rgbColorToValue(this@Lamp6ConfigDialog.rgbColor, this@Lamp6ConfigDialog.findViewById<SeekBar>(R.id.valueSeek).progress)
                        this@Lamp6ConfigDialog.cmd[2] = ControlFv("R", rgbValue[0], "", "R" + rgbValue[0])
                        this@Lamp6ConfigDialog.cmd[3] = ControlFv("G", rgbValue[1], "", "G" + rgbValue[1])
                        this@Lamp6ConfigDialog.cmd[4] = ControlFv("B", rgbValue[2], "", "B" + rgbValue[2])
                        this@Lamp6ConfigDialog.cmd[5] = ControlFv("C", 0, "", "")
                        this@Lamp6ConfigDialog.cmd[6] = ControlFv("W", 0, "", "")
                    }
                } else {
                    this@Lamp6ConfigDialog.cmd[1] = ControlFv("开关", 0, "", "关闭")
                }
                // If no speed button is checked, key 7 is left out of the map.
                if (this@Lamp6ConfigDialog.findViewById<RadioButton>(R.id.speed0).isChecked) {
                    this@Lamp6ConfigDialog.cmd[7] = ControlFv("速度", 0, "立即", "立即")
                } else if (this@Lamp6ConfigDialog.findViewById<RadioButton>(R.id.speed1).isChecked) {
                    this@Lamp6ConfigDialog.cmd[7] = ControlFv("速度", 16, "快", "快")
                } else if (this@Lamp6ConfigDialog.findViewById<RadioButton>(R.id.speed2).isChecked) {
                    this@Lamp6ConfigDialog.cmd[7] = ControlFv("速度", 48, "中", "中")
                } else if (this@Lamp6ConfigDialog.findViewById<RadioButton>(R.id.speed3).isChecked) {
                    this@Lamp6ConfigDialog.cmd[7] = ControlFv("速度", 80, "慢", "慢")
                }
                this@Lamp6ConfigDialog.taskListener.onTaskSet(this@Lamp6ConfigDialog.cmd)
                this@Lamp6ConfigDialog.dismiss()
            } else {
                this@Lamp6ConfigDialog.dismiss()
            }
        }
    }

    constructor(context: Context, cmd: HashMap<Int, ControlFv>, taskListener: DeviceTaskListener) : super(context, R.style.menu_dialog_style) {
        this.taskListener = taskListener
        this.cmd = cmd
        setContentView(R.layout.dialog_lamp6_config)

        val window = this.window!!
        window.setGravity(Gravity.BOTTOM)
        val lp = window.attributes
        val d = CommonUtils.getDisplayMetrics(context)
        // The dialog takes 95% of the screen width, for example 1026 px on a 1080 px display.
        lp.width = (d.widthPixels * 0.95).toInt()
        window.attributes = lp

        findViewById<CheckBox>(R.id.boolCheck).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(group: CompoundButton?, checked: Boolean) {
                // Turning the switch on shows the options panel and restores whichever sub-panel
                // matches the selected mode.
                findViewById<LinearLayout>(R.id.openView).visibility = if (checked) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.colorView).visibility = if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.tempView).visibility = if (findViewById<RadioButton>(R.id.cw).isChecked) View.VISIBLE else View.GONE
            }
        })
        findViewById<RadioGroup>(R.id.rgbcw).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                findViewById<LinearLayout>(R.id.colorView).visibility = if (findViewById<RadioButton>(R.id.rgb).isChecked) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.tempView).visibility = if (findViewById<RadioButton>(R.id.cw).isChecked) View.VISIBLE else View.GONE
            }
        })
        findViewById<SeekBar>(R.id.valueSeek).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A brightness of zero counts as off: the checkbox is cleared, which through its
                // listener hides the options panel. The label keeps its previous text in that
                // case.
                if (progress > 0) {
                    findViewById<TextView>(R.id.valueSet).text = ceil(progress / 2.0f).toInt().toString()
                } else {
                    findViewById<CheckBox>(R.id.boolCheck).isChecked = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<SeekBar>(R.id.tempSeek).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tempSet).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<ColorPickerView>(R.id.colorPicker)
            .subscribe(object: ColorObserver {
                // The picker feeds both the stored color and the preview swatch.
                override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                    rgbColor = color
                    findViewById<View>(R.id.colorSet).setBackgroundColor(color)
                }
            })

        // These assignments run after the listeners are attached, so each one also triggers the
        // visibility and label updates above.
        if (cmd[1] != null){
            findViewById<CheckBox>(R.id.boolCheck).isChecked = cmd[1]!!.fv == 1
        }
        // When keys 2 to 6 are all present, the switch state derived from them replaces the one
        // taken from key 1.
        if (cmd[2] != null && cmd[3] != null && cmd[4] != null
            && cmd[5] != null && cmd[6] != null){
            // The lamp counts as on if any color channel or the brightness is non-zero.
            val check = cmd[2]!!.fv + cmd[3]!!.fv + cmd[4]!!.fv > 0 || cmd[6]!!.fv > 0
            findViewById<CheckBox>(R.id.boolCheck).isChecked = check
            if (check) {
                if (cmd[2]!!.fv + cmd[3]!!.fv + cmd[4]!!.fv > 0){
                    findViewById<RadioButton>(R.id.rgb).isChecked = true
                    // A positive channel sum means at least one channel is above zero, so the
                    // maximum used as divisor is positive.
                    val maxRgb = Math.max(Math.max(cmd[2]!!.fv, cmd[3]!!.fv), cmd[4]!!.fv)
                    // Each channel is scaled so the largest becomes 255: R=40, G=20, B=0 gives max
                    // 40 and the color (255, 127, 0).
                    rgbColor = Color.rgb((cmd[2]!!.fv * 255.0 / maxRgb.toDouble()).toInt(), (cmd[3]!!.fv * 255.0 / maxRgb.toDouble()).toInt(), (cmd[4]!!.fv * 255.0 / maxRgb.toDouble()).toInt())
                    findViewById<View>(R.id.colorSet).setBackgroundColor(rgbColor)
                    findViewById<ColorPickerView>(R.id.colorPicker).setInitialColor(rgbColor)
                    // In RGB mode, brightness is restored as the channel sum. With 40+20+0 = 60
                    // the label shows 30.
                    findViewById<SeekBar>(R.id.valueSeek).progress = cmd[2]!!.fv + cmd[3]!!.fv + cmd[4]!!.fv
                    findViewById<TextView>(R.id.valueSet).text = ceil((cmd[2]!!.fv + cmd[3]!!.fv + cmd[4]!!.fv) / 2.0f).toInt().toString()
                }else{
                    // This branch is reached only when all channels are zero but brightness is
                    // non-zero, so the task is shown as cold/warm.
                    findViewById<RadioButton>(R.id.cw).isChecked = true
                    findViewById<SeekBar>(R.id.tempSeek).progress = cmd[5]!!.fv
                    findViewById<TextView>(R.id.tempSet).text = cmd[5]!!.fv.toString()
                    findViewById<SeekBar>(R.id.valueSeek).progress = cmd[6]!!.fv
                    findViewById<TextView>(R.id.valueSet).text = ceil(cmd[6]!!.fv / 2.0f).toInt().toString()
                }
            }
        }
        if (cmd[7] != null){
            // Values other than the four listed speeds leave every speed button as the layout set
            // it.
            when(cmd[7]!!.fv){
                0 -> findViewById<RadioButton>(R.id.speed0).isChecked = true
                16 -> findViewById<RadioButton>(R.id.speed1).isChecked = true
                48 -> findViewById<RadioButton>(R.id.speed2).isChecked = true
                80 -> findViewById<RadioButton>(R.id.speed3).isChecked = true
            }
        }
    }

}
