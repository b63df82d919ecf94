/*
 * Edits one device timer passed in through the intent and sends it to the server when the user
 * saves. The user picks the time type (fixed time, sunrise or sunset), a repeat pattern over seven
 * day checkboxes, and the device task. setLayout builds the checkbox arrays. showInitData loads
 * the DeviceTimer, renders it and requests sun times. The listeners change deviceTimer.timer and
 * deviceTimer.task in place. Saving packs the time and the day pattern into the timer and enqueues
 * a "modify" call, and onApiResponseSuccess handles each reply by its tag.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceTimer
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.TimerItem
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DeviceTaskListener
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.Lamp05ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp2ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp3ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp4ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp6ConfigDialog
import com.ixrario.smart.dev.ui.widget.TimeSetDialog
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuDialog
import com.elvarel.frame.ui.widget.MenuListDialog

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_dev_timer_set.*

class DevTimerSetActivity : BaseActivity() {

    // Used by configTask to look up the stored device entity for the task's deviceId.
    private lateinit var deviceEntityDao: DeviceEntityDao

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_dev_timer_set)
        setNavTitle("设置定时任务", true)
        setNavRight("保存", listener)
        val daoSession = DbManager.getDaoSession(this)
        deviceEntityDao = daoSession.deviceEntityDao

        // The order week0..week6 in weekList sets the character positions of the loops string
        // written on save and read in showTimerInfo, so reordering it changes the stored pattern.
        // workDays and weekEnds must be assigned here before addViewListener loops over them.
        workDays = arrayOf(week1, week2, week3, week4, week5)
        weekEnds = arrayOf(week0, week6)
        weekList = arrayOf(week0, week1, week2, week3, week4, week5, week6)
    }

    override fun showInitData() {
        // The "extra" DeviceTimer is required, and the !! throws if it is absent. Every listener
        // edits this same object.
        deviceTimer = intent.getParcelableExtra<DeviceTimer>("extra")!!
        showTaskInfo(deviceTimer.task)
        showTimerInfo(deviceTimer.timer)
        // Sun times are requested only when home info is stored. The reply comes back tagged
        // "sunTime" and replaces the sunRise and sunSet labels.
        val homeBean = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeBean != null) {
            val call = RetrofitUtils.homeApi.getHomeSunTime(SPUtils.getInstance().getString("user_token")!!, homeBean.homeId)
            enqueueCall(call, "sunTime")
        }
    }

    override fun addViewListener() {
        devTask.setOnClickListener(listener)
        timePick.setOnClickListener(listener)
        // The three time-type boxes and the seven day boxes share radioListener, which tells them
        // apart by id.
        timerSet.setOnCheckedChangeListener(radioListener)
        sunRise.setOnCheckedChangeListener(radioListener)
        sunSet.setOnCheckedChangeListener(radioListener)
        repeatSet.setOnClickListener(listener)
        for (ck in workDays) {
            ck.setOnCheckedChangeListener(radioListener)
        }
        for (ck in weekEnds) {
            ck.setOnCheckedChangeListener(radioListener)
        }
    }

    private val listener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                findViewById<TextView>(R.id.navRight).id -> {
                    // Saving is refused while the task has no controls.
                    if (deviceTimer.task.controlsMap.isEmpty()) {
                        toast("请设置执行任务")
                        return
                    }
                    // Only the fixed-time type (0) copies its time from timerSet. Sunrise and
                    // sunset keep whatever time the timer already had.
                    if (deviceTimer.timer.type == 0)
                        deviceTimer.timer.time = timerSet.text.toString()
                    // repeat follows the visibility of weekPick, which the repeat menu toggles.
                    // For example, with only week1 to week5 checked, loops becomes "0111110". When
                    // repeat is false, loops keeps its previous value.
                    deviceTimer.timer.repeat = weekPick.visibility == View.VISIBLE
                    if (deviceTimer.timer.repeat) {
                        val sb = StringBuffer()
                        for (ck in weekList) {
                            sb.append(if (ck.isChecked) "1" else "0")
                        }
                        deviceTimer.timer.loops = sb.toString()
                    }
                    val userToken = SPUtils.getInstance().getString("user_token")
                    // With no stored token the save silently does nothing.
                    if (userToken != null) {
                        showLoading()
                        val call = RetrofitUtils.deviceApi.addDeviceTimer(userToken, deviceTimer)
                        enqueueCall(call, "modify")
                    }
                }
                repeatSet.id -> {
                    // Position 0 hides weekPick, so a later save sets repeat to false. Position 1
                    // checks the workday boxes and clears the weekend boxes, while position 2
                    // keeps the current checks. These programmatic changes fail radioListener's
                    // isPressed test, so desc is set here directly.
                    MenuDialog(this@DevTimerSetActivity, "仅一次", "工作日", "自定义", object : MenuDialog.MenuItemClickedListener {
                        override fun onMenuItemClicked(item: String, position: Int) {
                            timerRepeat.text = item
                            weekPick.visibility = if (position == 0) View.GONE else View.VISIBLE
                            when (position) {
                                //仅一次
                                0 -> {
                                    deviceTimer.timer.desc = "仅一次"
                                }
                                //工作日
                                1 -> {
                                    for (ck in workDays) {
                                        ck.isChecked = true
                                    }
                                    for (ck in weekEnds) {
                                        ck.isChecked = false
                                    }
                                    deviceTimer.timer.desc = "工作日"
                                }
                                //自定义
                                2 -> {
                                    deviceTimer.timer.desc = "自定义"
                                }
                            }
                        }
                    }).show()

                }
                timePick.id -> {
                    // The dialog starts from the current text, and only its display string is
                    // kept; the seconds value is ignored.
                    val dialog = TimeSetDialog(this@DevTimerSetActivity, timerSet.text.toString(), object : DelaySetListener {
                        override fun onDelaySet(seconds: Long, display: String) {
                            timerSet.text = display
                        }
                    })
                    dialog.show()
                }
                devTask.id -> {
                    configTask(deviceTimer.task)
                }
            }
        }
    }

    private val radioListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, state: Boolean) {
            // isPressed lets only user taps through. The isChecked assignments made here, in
            // showTimerInfo and in the repeat menu then do not re-enter this listener.
            if (compoundButton.isPressed) {
                val btnId = compoundButton.id
                when (btnId) {
                    // The three type boxes act as a radio group: the tapped one sets type 0, 1 or
                    // 2 and clears the other two.
                    timerSet.id -> {
                        sunRise.isChecked = false
                        sunSet.isChecked = false
                        deviceTimer.timer.type = 0
                    }
                    sunRise.id -> {
                        timerSet.isChecked = false
                        sunSet.isChecked = false
                        deviceTimer.timer.type = 1
                    }
                    sunSet.id -> {
                        sunRise.isChecked = false
                        timerSet.isChecked = false
                        deviceTimer.timer.type = 2
                    }
                    else -> {
                        // A day box was tapped. The label becomes the workday text only when all
                        // five workday boxes are checked and neither weekend box is. For example,
                        // week1 to week5 plus week6 gives the custom label.
                        var isAllWeek = true
                        for (ck in workDays) {
                            if (!ck.isChecked) {
                                isAllWeek = false
                            }
                        }
                        var hasWeekend = false
                        for (ck in weekEnds) {
                            if (ck.isChecked) {
                                hasWeekend = true
                            }
                        }
                        if (isAllWeek && !hasWeekend) {
                            timerRepeat.text = "工作日"
                            deviceTimer.timer.desc = "工作日"
                        } else {
                            timerRepeat.text = "自定义"
                            deviceTimer.timer.desc = "自定义"
                        }
                    }
                }
            }
        }
    }


    // Request code for SceneDeviceConfigActivity, matched in onActivityResult.
    private val configDevice = 2

    // Chooses an editor from the device's type description. L2 to L6 open dialogs seeded with
    // sd.controlsMap and merge the result with putAll, so returned keys overwrite existing ones
    // and the other keys remain. Any other type opens an activity whose result replaces the whole
    // task.
    internal fun configTask(sd: SceneDevice) {
        val deviceEntity = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, sd.deviceId)
        if (deviceEntity != null) {
            when (DeviceUtils.getTypeDesc(deviceEntity)) {

                "L1" -> {
                    val fields: ArrayList<String> = arrayListOf("开", "关")
                    val dialog = MenuListDialog<String>(this@DevTimerSetActivity)
                    dialog.setMenuItems(fields, object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(fd: String, pos: Int) {
                            // Key 1 is overwritten on each pick: position 0 stores value 1 and any
                            // other position stores value 0.
                            deviceTimer.task.controlsMap.put(1, if (pos == 0) ControlFv("开关", 1, "", "打开") else ControlFv("开关", 0, "", "关闭"))
                            showTaskInfo(deviceTimer.task)
                        }
                    }
                    ).show()
                }

                "L2" -> {
                    Lamp2ConfigDialog(this@DevTimerSetActivity, sd.controlsMap, object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            deviceTimer.task.controlsMap.putAll(cmd)
                            showTaskInfo(deviceTimer.task)
                        }
                    }).show()
                }
                "L3" -> {
                    Lamp3ConfigDialog(this@DevTimerSetActivity, sd.controlsMap, object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            deviceTimer.task.controlsMap.putAll(cmd)
                            showTaskInfo(deviceTimer.task)
                        }
                    }).show()
                }
                "L4" -> {
                    Lamp4ConfigDialog(this@DevTimerSetActivity, sd.controlsMap, object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            deviceTimer.task.controlsMap.putAll(cmd)
                            showTaskInfo(deviceTimer.task)
                        }
                    }).show()
                }
                "L5" -> {
                    Lamp05ConfigDialog(this@DevTimerSetActivity, sd.controlsMap, object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            deviceTimer.task.controlsMap.putAll(cmd)
                            showTaskInfo(deviceTimer.task)
                        }
                    }).show()
                }
                "L6" -> {
                    Lamp6ConfigDialog(this@DevTimerSetActivity, sd.controlsMap, object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            deviceTimer.task.controlsMap.putAll(cmd)
                            showTaskInfo(deviceTimer.task)
                        }
                    }).show()
                }
                else -> {
                    val intent = Intent(this, SceneDeviceConfigActivity::class.java)
                    startActivityForResult(intent.putExtra("extra", deviceTimer.task), configDevice)
                }
            }
        } else {
            // If the device is not in the local database, only a message is shown.
            toast("设备数据异常")
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for configDevice is used, and a missing "result" leaves the task
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == configDevice) {
            if (data != null) {
                val sd = data.getParcelableExtra<SceneDevice?>("result")
                if (sd != null) {
                    deviceTimer.task = sd
                    showTaskInfo(sd)
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Each control's display is appended after a comma, and substring(1) drops the leading one, so
    // "A" and "B" become "A,B" in the map's iteration order. The delay prefix is added only when
    // delaySecond is positive, but delayDisplay is always shown.
    private fun showTaskInfo(sd: SceneDevice) {
        if (!sd.controlsMap.isEmpty()) {
            val sb = StringBuffer()
            for (fv in sd.controlsMap.values) {
                sb.append(",").append(fv.display)
            }
            taskDisplay.text = sb.substring(1)
        } else {
            taskDisplay.text = "点击设置任务"
        }
        taskDelay.text = (if (sd.delaySecond > 0) "延时" else "") + sd.delayDisplay
    }


    // Assigned in showInitData. Any access before that throws
    // UninitializedPropertyAccessException.
    private lateinit var deviceTimer: DeviceTimer

    private lateinit var workDays: Array<CheckBox>
    private lateinit var weekEnds: Array<CheckBox>
    private lateinit var weekList: Array<CheckBox>

    // Writes a timer into the views. A type outside 0 to 2 leaves the type boxes unchanged.
    private fun showTimerInfo(timer: TimerItem) {
        timerSet.text = timer.time
        timerRepeat.text = timer.desc
        when (timer.type) {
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
        // Save reads this visibility back as the repeat flag.
        weekPick.visibility = if (timer.repeat) View.VISIBLE else View.GONE
        // The pattern is applied only when it has exactly seven characters; otherwise the day
        // boxes keep their layout state. A '1' checks a box, and any other character unchecks it.
        if (timer.loops.length == 7) {
            week0.isChecked = timer.loops[0] == '1'
            week1.isChecked = timer.loops[1] == '1'
            week2.isChecked = timer.loops[2] == '1'
            week3.isChecked = timer.loops[3] == '1'
            week4.isChecked = timer.loops[4] == '1'
            week5.isChecked = timer.loops[5] == '1'
            week6.isChecked = timer.loops[6] == '1'
        }
    }

    // Dispatches on the tag given to enqueueCall. "modify" hides the loading view, shows the
    // server message and closes the screen. "sunTime" parses the reply as a string map, and a
    // missing key sets that label's text to null.
    override fun onApiResponseSuccess(tag: String?, response: JsonElement?, rcode: Int, rmsg: String?) {
        when (tag) {
            "modify" -> {
                dismissLoading()
                toast(rmsg)
                finish()
            }
            "sunTime" -> {
                LogUtils.error(mTAG, response.toString())
                val typeOfT = object : TypeToken<HashMap<String, String>>() {}.type
                val result = gson.fromJson<HashMap<String, String>>(response, typeOfT)
                sunRise.text = result["sunRise"]
                sunSet.text = result["sunSet"]
            }
        }
    }


}
