/*
 * Shows and controls a fresh-air device. Service messages tagged with this device's st-si key are
 * parsed into function/value pairs and drawn onto the power switch, mode arrow, wind-speed buttons
 * and temperature and humidity readouts. User actions go the other way through deviceControl with
 * the same function numbers: 1 for power, 2 for mode and 3 for wind speed. Mode is chosen by a
 * vertical scroll: scrollY turns the arrow one step and sets isRotate, then endScroll sends the
 * mode that matches the arrow's angle and clears the flag. A reply that arrives within a second of
 * the last control call is not drawn directly; a timer redraws all parameters a second later
 * instead.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.utils.CommonUtils

import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class FreshAirActivity : DeviceActivity() {
    /**
     * Holds the single pending delayed redraw, so that a new delay can cancel the previous one and
     * only the latest redraw runs.
     */
    private var showTimer:Timer? = null
    /**
     * Set once the arrow has turned during the current scroll gesture. Further scrollY calls in
     * that gesture are then ignored, and endScroll knows a mode command is due.
     */
    private var isRotate = false

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_fresh_air)
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        if (type == "${device.st}-${device.si}") {
            val curTime = System.currentTimeMillis()
            val paramValue = gson.fromJson(response, ParamValue::class.java)
            if (paramValue != null) {
                // A controlTime of 0 means no command has been sent yet. Example: a command at
                // t=5000 and a reply at t=5600 are 600 ms apart, so the reply is not drawn and a
                // full redraw is scheduled for about t=6600.
                if (controlTime != 0L && abs(curTime - controlTime) <= 1000) {//检查响应消息是否是刚发送的,1秒内则延时1秒更新显示
                    delayShowDeviceParam()
                } else {
                    showDeviceParam(paramValue.fn, paramValue.fv)
                }
            }
        } else if (type == "net_type") {
            val isIntra = "intranet" == response
            // Only the exact response "intranet" sets the flag to true; any other response sets it
            // to false.
            this.isIntra = isIntra
        }
    }

    private fun delayShowDeviceParam(){
        if (showTimer != null) {//取消之前的timer
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        // The task is scheduled for an absolute time one second from now, not after a relative
        // delay.
        val last = System.currentTimeMillis() + 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer carries only this one task, so it is cancelled as soon as the task
                // runs.
                timer.cancel()
                runOnUiThread {
                    // The field is cleared only if no newer timer has replaced this one, so a
                    // later pending redraw is still tracked and can be cancelled.
                    if (showTimer === timer) showTimer = null
                    // Redraws from the full parameter set returned by getDeviceParams, not from
                    // the message that started the delay.
                    showDeviceParamJson(getDeviceParams())
                }
            }
        }, Date(last))
    }

    override fun showDeviceParamJson(paramJson: String) {
        LogUtils.error(device.name+paramJson)
        // The JSON is parsed with ConfigData.paramType into a map from function number to value. A
        // null map draws nothing, and entries with null values are skipped.
        val paramMap: HashMap<Int, Int>? =
            gson.fromJson(paramJson, ConfigData.paramType)
        if (paramMap != null) {
            paramMap.keys.forEach {
                val fv = paramMap.get(it)
                if (fv != null) {
                    showDeviceParam(it, fv)
                }
            }
        }
    }

    /**
     * Function numbers or values not listed here are ignored, and the views stay as they were.
     * Example: fn 4 with fv 235 makes the temperature row visible and passes 23.5 to
     * formatRMBnoZero before adding ℃.
     */
    private fun showDeviceParam(fn:Int, fv:Int){
        when (fn) {
            0x01 -> {//开关
                val airPower = findViewById<CheckBox>(R.id.airPower)
                airPower.isChecked = fv == 1
            }
            0x02 -> {//模式
                val modelArrow = findViewById<ImageView>(R.id.modelArrow)
                when (fv) {
                    // These three angles must match the literal values that scrollY sets and
                    // endScroll compares against.
                    1 -> modelArrow.rotation = -55f
                    2 -> modelArrow.rotation = 0f
                    3 -> modelArrow.rotation = 55f
                }
            }
            3 -> {//风速
                when (fv) {
                    0 -> findViewById<RadioButton>(R.id.windAuto).isChecked = true
                    1 -> findViewById<RadioButton>(R.id.windLow).isChecked = true
                    2 -> findViewById<RadioButton>(R.id.windMiddle).isChecked = true
                    3 -> findViewById<RadioButton>(R.id.windHigh).isChecked = true
                }
            }
            4 -> {//温度,温度值 = (mqvalue / 10)
                findViewById<LinearLayout>(R.id.tempView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.paramTemp).text = CommonUtils.formatRMBnoZero(fv/10.0)+"℃"
            }
            5 -> {//湿度,湿度值 = mqvalue
                findViewById<LinearLayout>(R.id.wetView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.paramWet).text = fv.toString()+"%"
            }
        }
    }

    override fun addViewListener() {
        findViewById<CheckBox>(R.id.airPower).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                deviceControl(1, if(isChecked) 1 else 0)
            }
        }
        findViewById<RadioGroup>(R.id.windSpeed).setOnCheckedChangeListener { group, checkedId ->
            val rb = findViewById<RadioButton>(checkedId)
            // The same pressed check applies here, so radio buttons checked while drawing device
            // state send no command.
            if (rb.isPressed) {
                when(checkedId){
                    findViewById<RadioButton>(R.id.windLow).id->{//低档风
                        deviceControl(0x03, 1)
                    }
                    findViewById<RadioButton>(R.id.windMiddle).id->{//中档风
                        deviceControl(0x03, 2)
                    }
                    findViewById<RadioButton>(R.id.windHigh).id->{//高档风
                        deviceControl(0x03, 3)
                    }
                    findViewById<RadioButton>(R.id.windAuto).id->{//自动
                        deviceControl(0x03, 0)
                    }
                }
            }
        }
        findViewById<LinearLayout>(R.id.timerSet).setOnClickListener {
            // With a null or zero id the timer screen is not opened; otherwise the id is passed to
            // it as the "extra" long.
            if (device.deviceId == null||device.deviceId==0L) {
                toast("请先上传设备")
                return@setOnClickListener
            }
            val deviceId = device.deviceId!!
            startActivity(Intent(this, DevTimerActivity::class.java)
                .putExtra("extra", deviceId)
            )

        }
    }

    override fun endScroll() {
        super.endScroll()
        if (isRotate) {
            val modelArrow = findViewById<ImageView>(R.id.modelArrow)
            // Exact float matching works because this class sets the rotation only to -55, 0 or
            // 55. Any other angle sends no command.
            when(modelArrow.rotation){
                -55f-> {
                    deviceControl(0x02, 1)
                }
                0f-> {
                    deviceControl(0x02, 2)
                }
                55f-> {
                    deviceControl(0x02, 3)
                }

            }
        }
        // Cleared on every scroll end, so the next gesture can turn the arrow again.
        isRotate = false
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        if (isRotate) return
        if (isUp) {
            // Example: scrolling up from -55 goes to 0, and scrolling up from 0 or 55 gives 55.
            // Scrolling down mirrors this: 55 goes to 0, and anything else gives -55.
            findViewById<ImageView>(R.id.modelArrow).rotation = if (findViewById<ImageView>(R.id.modelArrow).rotation != -55f) 55f else 0f
        } else {
            findViewById<ImageView>(R.id.modelArrow).rotation = if (findViewById<ImageView>(R.id.modelArrow).rotation != 55f) -55f else 0f
        }
        isRotate = true
    }


    override fun showDeviceDetail(detail: DeviceDetail) {
        findViewById<TextView>(R.id.timerCount).text= "${detail.timerCount}个"
    }
}
