/*
 * Lets the user choose when an EffectTime applies: a type (0 all day, 1 day, 2 night, 3 custom
 * range) and which of seven days repeat. showInitData copies an incoming EffectTime onto the radio
 * buttons and day checkboxes. The click listener writes each choice back into that same effectTime
 * object. On save, the checkboxes are read in weekList order into a seven-character '1'/'0' loops
 * string, and the object is returned as the "result" extra with RESULT_OK.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.EffectTime
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.EffectTimeDialog
import com.ixrario.smart.dev.ui.widget.EffectTimeListener
import com.elvarel.frame.ui.widget.TextViewPlus

class EffectTimeActivity : BaseActivity() {
    /**
     * workDays (week1..week5) and weekEnds (week0, week6) together hold all seven boxes, and they
     * are used only to attach radioListener.
     */
    private lateinit var workDays: Array<CheckBox>
    private lateinit var weekEnds: Array<CheckBox>
    /**
     * Holds every day box in loops order, so character i of the loops string belongs to
     * weekList[i].
     */
    lateinit var weekList: Array<CheckBox>
    /**
     * Tracks the radio that is shown as selected; each click handler unchecks it by hand before
     * checking the new one, so only one stays checked.
     */
    lateinit var checkRadio: RadioButton
    /**
     * Edited in place by the handlers and sent back whole on save.
     */
    lateinit var effectTime: EffectTime

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_effect_time)
        setNavTitle("生效时间", true)
        // The save button shares the click listener, which tells it apart by the navRight id.
        setNavRight("保存", listener)
        workDays = arrayOf(
            findViewById(R.id.week1),
            findViewById(R.id.week2),
            findViewById(R.id.week3),
            findViewById(R.id.week4),
            findViewById(R.id.week5)
        )
        weekEnds = arrayOf(findViewById(R.id.week0), findViewById(R.id.week6))
        weekList = arrayOf(
            findViewById(R.id.week0),
            findViewById(R.id.week1),
            findViewById(R.id.week2),
            findViewById(R.id.week3),
            findViewById(R.id.week4),
            findViewById(R.id.week5),
            findViewById(R.id.week6)
        )

        // Starts with all seven boxes checked ("1111111"); showInitData overrides this only when
        // the incoming loops string has exactly seven characters.
        for (i in weekList) {
            i.isChecked = true
        }

    }

    override fun addViewListener() {
        findViewById<LinearLayout>(R.id.allDay).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.night).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.day).setOnClickListener(listener)
        findViewById<LinearLayout>(R.id.custom).setOnClickListener(listener)

        for (i in workDays) {
            i.setOnCheckedChangeListener(radioListener)
        }

        for (i in weekEnds) {
            i.setOnCheckedChangeListener(radioListener)
        }

    }

    override fun showInitData() {
        // When no EffectTime arrives under "extra", nothing is initialised here.
        val effectTime = intent.getParcelableExtra<EffectTime>("extra")

        if (effectTime != null) {
            this.effectTime = effectTime
            when (effectTime.type) {
                0 -> {
                    checkRadio = findViewById(R.id.allRadio)
                    checkRadio.isChecked = true
                }
                1 -> {
                    checkRadio = findViewById(R.id.dayRadio)
                    checkRadio.isChecked = true
                }
                2 -> {
                    checkRadio = findViewById(R.id.nightRadio)
                    checkRadio.isChecked = true
                }
                3 -> {
                    checkRadio = findViewById(R.id.customRadio)
                    checkRadio.isChecked = true
                    // Only the custom type shows its start-end range.
                    showEffectCustom(effectTime.start, effectTime.end)
                }
            }
            // One '1'/'0' flag per day, in the order week0..week6
            if (effectTime.loops.length == 7) {
                // A loops string of any other length leaves the all-checked defaults in place, but
                // showRepeatDesc still receives it unchanged, so the label falls to the custom
                // text.
                findViewById<CheckBox>(R.id.week0).isChecked =
                    effectTime.loops[0] == '1'
                findViewById<CheckBox>(R.id.week1).isChecked =
                    effectTime.loops[1] == '1'
                findViewById<CheckBox>(R.id.week2).isChecked =
                    effectTime.loops[2] == '1'
                findViewById<CheckBox>(R.id.week3).isChecked =
                    effectTime.loops[3] == '1'
                findViewById<CheckBox>(R.id.week4).isChecked =
                    effectTime.loops[4] == '1'
                findViewById<CheckBox>(R.id.week5).isChecked =
                    effectTime.loops[5] == '1'
                findViewById<CheckBox>(R.id.week6).isChecked =
                    effectTime.loops[6] == '1'
            }
            showRepeatDesc(effectTime.loops)
        }
    }


    private val listener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                // Each branch matches the id of the view looked up, which is its resource id.
                findViewById<TextView>(R.id.navRight).id -> {
                    val buffer = StringBuffer()
                    // Builds the loops string, e.g. only week0 and week6 checked gives "1000001".
                    for (i in weekList) {
                        buffer.append(if (i.isChecked) "1" else "0")
                    }
                    effectTime.loops = buffer.toString()

                    // loops is already stored before this check, so a blocked save still keeps the
                    // edited days in effectTime.
                    if (effectTime.type == 3 && TextUtils.isEmpty(effectTime.start)) {
                        toast("请设定时间段")
                        return
                    }

                    val intent = Intent()
                    intent.putExtra("result", effectTime)
                    setResult(RESULT_OK, intent)
                    finish()
                }
                findViewById<LinearLayout>(R.id.allDay).id -> {
                    // Skips the uncheck and recheck when this radio is already the selected one.
                    if (checkRadio != findViewById<RadioButton>(R.id.allRadio)) {
                        checkRadio.isChecked = false
                        checkRadio = findViewById(R.id.allRadio)
                        checkRadio.isChecked = true
                    }
                    effectTime.type = 0
                }
                findViewById<LinearLayout>(R.id.day).id -> {
                    if (checkRadio != findViewById<RadioButton>(R.id.dayRadio)) {
                        checkRadio.isChecked = false
                        checkRadio = findViewById(R.id.dayRadio)
                        checkRadio.isChecked = true
                    }
                    effectTime.type = 1
                }
                findViewById<LinearLayout>(R.id.night).id -> {
                    if (checkRadio != findViewById<RadioButton>(R.id.nightRadio)) {
                        checkRadio.isChecked = false
                        checkRadio = findViewById(R.id.nightRadio)
                        checkRadio.isChecked = true
                    }
                    effectTime.type = 2
                }
                findViewById<LinearLayout>(R.id.custom).id -> {
                    if (checkRadio != findViewById<RadioButton>(R.id.customRadio)) {
                        checkRadio.isChecked = false
                        checkRadio = findViewById(R.id.customRadio)
                        checkRadio.isChecked = true
                    }
                    effectTime.type = 3

                    // The type is set to 3 before the dialog opens, so closing it without a time
                    // leaves start as it was, and save is blocked if start is still empty.
                    val dialog = EffectTimeDialog(this@EffectTimeActivity, object : EffectTimeListener {
                        override fun onEffectTimeSet(start: String, end: String) {
                            effectTime.start = start
                            effectTime.end = end
                            showEffectCustom(start, end)
                        }
                    })
                    dialog.show()
                }
            }
        }
    }

    private val radioListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // isPressed is true only for a user's touch, so checkbox changes made from code do not
            // rewrite the label; showInitData calls showRepeatDesc itself.
            if (buttonView!!.isPressed) {
                val buffer = StringBuffer()
                for (i in weekList) {
                    buffer.append(if (i.isChecked) "1" else "0")
                }
                showRepeatDesc(buffer.toString())
            }
        }
    }

    /**
     * Maps a loops string to a label; e.g. "0111110" (week1..week5 checked) shows the workday
     * text, and any pattern other than the three listed shows the custom text.
     */
    private fun showRepeatDesc(repeatStr: String) {
        when (repeatStr) {
            "0111110" -> findViewById<TextViewPlus>(R.id.timerRepeat).text = "工作日"
            "1111111" -> findViewById<TextViewPlus>(R.id.timerRepeat).text = "每天"
            "1000001" -> findViewById<TextViewPlus>(R.id.timerRepeat).text = "周末"
            else -> findViewById<TextViewPlus>(R.id.timerRepeat).text = "自定义"
        }
    }

    fun showEffectCustom(start: String?, end: String?) {
        val buffer = StringBuffer()
        buffer.append(start)
        buffer.append("-")
        buffer.append(end)
        // Compares the strings character by character; for start "22:00" and end "06:00", '2' >
        // '0', so the text becomes "22:00-06:00 次日" (next day), while "08:00"-"18:00" gets " 当日"
        // (same day).
        if (start!! > end!!) buffer.append(" 次日")
        else buffer.append(" 当日")
        findViewById<TextView>(R.id.customDesc).text = buffer.toString()
    }

}
