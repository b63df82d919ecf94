/*
 * Edits a single timer schedule and returns it to the calling screen. The timer arrives as the
 * "extra" parcelable or falls back to a default, and its fields are loaded into the time, sunrise
 * and sunset toggles and seven weekday checkboxes. Two shared listeners keep the toggles mutually
 * exclusive, track repeat mode and relabel it, and open the time and repeat dialogs. Saving copies
 * the widget state back into the timer and finishes with it under "result". The checkbox arrays
 * filled in setLayout must exist before addViewListener walks them, and sunrise and sunset labels
 * are filled later from a home API call.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.TimerItem
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.TimeSetDialog
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuDialog
import kotlinx.android.synthetic.main.activity_timer_set.*
import kotlinx.android.synthetic.main.layout_nav.*
import java.util.HashMap

class TimerSetActivity : BaseActivity() {
    /**
     * Working copy that every listener mutates; set either from the incoming extra or from the
     * default in showInitData.
     */
    private lateinit var timerItem: TimerItem
    private lateinit var workDays: Array<CheckBox>
    private lateinit var weekEnds: Array<CheckBox>
    private lateinit var weekList: Array<CheckBox>

    /**
     * Handles the save button, the repeat-mode row and the time row, distinguished by view id.
     */
    private val listener = View.OnClickListener { v ->
        val id = v.id
        if (id == navRight.id) {
            if (timerItem.type == 0) {
                // Only a fixed-time timer takes the displayed text; for sunrise or sunset timers
                // the stored time is left unchanged.
                timerItem.time = timerSet.text.toString()
            }
            // Repeat is inferred from whether the weekday picker is shown, so choosing the first
            // menu entry (which hides it) turns repeat off.
            timerItem.repeat = weekPick.visibility == View.VISIBLE
            if (timerItem.repeat) {
                // One character per weekday, Sunday first: "1" selected, "0" not
                val sb = StringBuffer()
                // For example, with only week1 and week5 checked this produces "0100010".
                for (cb in weekList) {
                    sb.append(if (cb.isChecked) "1" else "0")
                }
                timerItem.loops = sb.toString()
            }
            val intent = Intent()
            intent.putExtra("result", timerItem)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (id == repeatSet.id) {
            MenuDialog(this@TimerSetActivity,
                    "仅一次", "工作日", "自定义",
                    object : MenuDialog.MenuItemClickedListener {
                        override fun onMenuItemClicked(value: String, position: Int) {
                            timerRepeat.text = value
                            // Position 0 is the one-time option; the other two reveal the weekday
                            // picker.
                            weekPick.visibility = if (position == 0) View.GONE else View.VISIBLE
                            when (position) {
                                0 -> timerItem.desc = "仅一次"
                                1 -> {
                                    // Presetting the boxes programmatically does not relabel
                                    // anything, because radioListener ignores changes that are not
                                    // pressed.
                                    for (cb in workDays) {
                                        cb.isChecked = true
                                    }
                                    for (cb in weekEnds) {
                                        cb.isChecked = false
                                    }
                                    timerItem.desc = "工作日"
                                }
                                2 -> timerItem.desc = "自定义"
                            }
                        }
                    }
            ).show()
        } else if (id == timePick.id) {
            TimeSetDialog(this, timerSet.text.toString(), object : DelaySetListener {
                override fun onDelaySet(second: Long, display: String) {
                    timerSet.text = display
                }
            }).show()
        }
    }
    /**
     * Acts only on changes the user pressed, so the programmatic isChecked calls here, in the menu
     * handler and in showInitData do not re-enter this logic.
     */
    private val radioListener = CompoundButton.OnCheckedChangeListener { buttonView, _ ->
        if (buttonView.isPressed) {
            val id = buttonView.id
            // The three type toggles behave as a radio group: checking one clears the other two
            // and records the type as 0, 1 or 2.
            if (id == timerSet.id) {
                sunRise.isChecked = false
                sunSet.isChecked = false
                timerItem.type = 0
            } else if (id == sunRise.id) {
                timerSet.isChecked = false
                sunSet.isChecked = false
                timerItem.type = 1
            } else if (id == sunSet.id) {
                sunRise.isChecked = false
                timerSet.isChecked = false
                timerItem.type = 2
            } else {
                // Any other sender is a weekday checkbox; the label is recomputed from the whole
                // set, e.g. week1–week5 checked with week0 and week6 clear gives the workday
                // label, adding week6 gives the custom one.
                val checkWork = workDays.all { it.isChecked }
                val checkWeek = weekEnds.any { it.isChecked }
                if (checkWork && !checkWeek) {
                    timerRepeat.text = "工作日"
                    timerItem.desc = "工作日"
                } else {
                    timerRepeat.text = "自定义"
                    timerItem.desc = "自定义"
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_timer_set)
        val title = "添加定时"
        setNavTitle(title, true)
        val right = "保存"
        setNavRight(right, listener)
        // Both day groups are built from the same seven checkbox views, so workDays and weekEnds
        // together cover weekList exactly.
        workDays = arrayOf(week1, week2, week3, week4, week5)
        weekEnds = arrayOf(week0, week6)
        weekList = arrayOf(week0, week1, week2, week3, week4, week5, week6)
    }

    override fun addViewListener() {
        timePick.setOnClickListener(listener)
        timerSet.setOnCheckedChangeListener(radioListener)
        sunRise.setOnCheckedChangeListener(radioListener)
        sunSet.setOnCheckedChangeListener(radioListener)
        repeatSet.setOnClickListener(listener)
        for (cb in workDays) {
            cb.setOnCheckedChangeListener(radioListener)
        }
        for (cb in weekEnds) {
            cb.setOnCheckedChangeListener(radioListener)
        }
    }

    override fun showInitData() {
        val item = intent.getParcelableExtra<TimerItem>("extra")
        if (item != null) {
            timerItem = item
            timerSet.text = item.time
            timerRepeat.text = item.desc
            when (item.type) {
                0 -> {
                    timerSet.isChecked = true
                    sunRise.isChecked = false
                    sunSet.isChecked = false
                }
                1 -> {
                    timerSet.isChecked = false
                    sunRise.isChecked = true
                    sunSet.isChecked = false
                }
                2 -> {
                    timerSet.isChecked = false
                    sunRise.isChecked = false
                    sunSet.isChecked = true
                }
            }
            weekPick.visibility = if (item.repeat) View.VISIBLE else View.GONE
            // A loops string of any other length leaves the checkboxes at their layout defaults.
            if (item.loops.length == 7) {
                week0.isChecked = item.loops[0] == '1'
                week1.isChecked = item.loops[1] == '1'
                week2.isChecked = item.loops[2] == '1'
                week3.isChecked = item.loops[3] == '1'
                week4.isChecked = item.loops[4] == '1'
                week5.isChecked = item.loops[5] == '1'
                week6.isChecked = item.loops[6] == '1'
            }
        }
        // Reached when no extra was passed; the default is a one-time fixed-time timer at 08:00
        // with no days selected.
        if (!::timerItem.isInitialized) {
            timerItem = TimerItem("08:00", 0, false, "0000000", "仅一次", true)
        }
        // Sun times are requested only when cached home info exists; the "sunTime" tag routes the
        // reply to onApiResponseSuccess.
        val homeBean = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeBean != null) {
            enqueueCall(RetrofitUtils.homeApi
                    .getHomeSunTime(SPUtils.getInstance().getString("user_token")!!, homeBean.homeId),
                    "sunTime")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "sunTime" -> {
                // The reply is read as a string-to-string map whose sunRise and sunSet values
                // become the toggle labels.
                val type = object : TypeToken<HashMap<String?, String?>?>() {}.type
                val map: HashMap<String, String> = gson.fromJson(data, type)
                sunRise.text = map["sunRise"]
                sunSet.text = map["sunSet"]
            }
        }
    }
}
