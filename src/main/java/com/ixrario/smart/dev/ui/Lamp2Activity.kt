/*
 * Shows a lamp's power state and brightness, and sends control commands for it. On resume it
 * reloads the device record and reads an optional "speed" value from its otherConfig JSON. That
 * speed is sent as function 3 ahead of every power (function 1) or brightness (function 2)
 * command. Reported state arrives through serviceResponse or showDeviceParamJson, and
 * showDeviceParam routes it by address to the views. Vertical drags preview a brightness level in
 * scrollY, and endScroll commits it to lightValue and sends it.
 */
package com.ixrario.smart.dev.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.content.Intent
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_lamp2.*
import kotlinx.android.synthetic.main.layout_nav.*
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class Lamp2Activity : DeviceActivity() {

    /**
     * Last committed brightness, 0 to 100; each drag preview is computed relative to it.
     */
    private var lightValue = 0
    /**
     * Signed percent offset of the current drag; zero means endScroll has nothing to send.
     */
    private var scrollValue = 0
    /**
     * Default sent as function 3 unless otherConfig supplies a "speed" entry.
     */
    private var speed = 48
    @JvmField
    var showTimer: Timer? = null

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp2)
        StatusBarUtils.translucentStatusBar(this)
        marginStateBarHeight(titleLayout)
        setNavBackground()
        startKeepService()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the stored record so otherConfig and the ids match what is persisted, not the
        // copy held since the activity started.
        device = deviceEntityDao.load(device.id)
        if (!TextUtils.isEmpty(device.otherConfig)) {
            val type = object : TypeToken<HashMap<String, Int>>() {}.type
            // If the map has no "speed" key, speed keeps its previous value.
            gson.fromJson<HashMap<String, Int>>(device.otherConfig, type)["speed"]?.let { speed = it }
        }
    }

    /** 给标题栏设置自定义的背景, 提供点击效果 ***/
    private fun setNavBackground() {
        ((navTitle as TextViewPlus).setBackgroundResource(R.drawable.bg_ripple_rect_))
        (navIcon as ImageButton).setBackgroundResource(R.drawable.bg_ripple_rect_)
        (navIcon2 as ImageButton).setBackgroundResource(R.drawable.bg_ripple_rect_)
    }

    // 接收到设备状态服务返回
    override fun serviceResponse(type: String, response: String) {
        // Device state messages are keyed as "st-si"; for example, st 5 and si 2 match "5-2".
        if (type == "${device.st}-${device.si}") {
            val paramValue = gson.fromJson(response, ParamValue::class.java)
            paramValue?.let { showDeviceParam(it.fn, it.fv) }
        } else if (type == "net_type") {
            // isIntra becomes true only when the response is exactly "intranet".
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // Keys are function addresses and values are their parameters; showDeviceParam ignores
        // addresses other than 1 and 2.
        val params = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        params?.let {
            val deviceAddrSet = it.keys
            for (deviceAddr in deviceAddrSet) {
                val paramValue = it[deviceAddr]
                if (paramValue != null) {
                    showDeviceParam(deviceAddr, paramValue)
                }
            }
        }
    }

    private fun delayShowDeviceParam() {
        // Cancels any pending refresh so that only the latest request fires, one second after the
        // last call.
        showTimer?.let {
            it.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val dateTime = Date(System.currentTimeMillis() + 1000)
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // The identity check keeps a newer timer, scheduled in the meantime, from being
                // cleared.
                if (showTimer === timer) showTimer = null
                // TimerTask runs on the timer's own thread, so the views are updated on the UI
                // thread.
                runOnUiThread { showDeviceParamJson(getDeviceParams()) }
            }
        }, dateTime)
    }

    @SuppressLint("SetTextI18n")
    private fun showDeviceParam(addr: Int, value: Int) {
        when (addr) {
            1 -> {
                // Address 1 is power: a value of 1 means on, and any other value means off.
                lampPower.isChecked = value == 1
                lightState.visibility = if (value == 1) View.VISIBLE else View.GONE
            }
            2 -> {
                lightValue = value
                paramLight.text = "$value%"
                // Maps brightness 0 to 100 onto an alpha of 0.5 to 1.0; for example, 60 gives 0.5
                // + 0.3 = 0.8.
                backLight.alpha = 0.5f + value / 200f
            }
        }
    }

    override fun addViewListener() {
        // 电源开关
        lampPower.setOnCheckedChangeListener { view, arg ->
            if (view.isPressed) {
                // isPressed limits this to user touches, because showDeviceParam also sets
                // isChecked; the indicator changes at once, without waiting for a report from the
                // device.
                lightState.visibility = if (arg) View.VISIBLE else View.GONE
                deviceControlSub(
                    listOf(
                        ControlBean(
                            st = device.st,
                            si = device.si,
                            fn = 3,
                            fv = speed,
                            address = device.addr,
                            channel = device.channel,
                            brand = device.brand
                        ),
                        ControlBean(
                            st = device.st,
                            si = device.si,
                            fn = 1,
                            fv = if (arg) 1 else 0,
                            address = device.addr,
                            channel = device.channel,
                            brand = device.brand
                        )
                    )
                )
            }
        }
        // 定时设置
        timerSet.setOnClickListener {
            // A null or 0 deviceId means the device has no server id yet, and the timer screen
            // needs that id.
            if (device.deviceId == null || device.deviceId == 0L) {
                toast("请先上传设备")
            } else {
                // Passes deviceId to DevTimerActivity under the "extra" key.
                startActivity(Intent(this, DevTimerActivity::class.java).putExtra("extra", device.deviceId))
            }
        }
    }

    /***** 滑动预览亮度百分比 ******/
    @SuppressLint("SetTextI18n")
    override fun scrollY(isUp: Boolean, move: Float) {
        super.scrollY(isUp, move)
        if (dmHeight > 0) {
            // Turns the drag distance into a percent of dmHeight; for example, a move of 300 with
            // dmHeight 1200 gives 25, negated for a downward drag.
            scrollValue = (100 * (move / dmHeight)).toInt()
            if (!isUp) scrollValue = -scrollValue
            // Only the preview changes here, bounded to 0 to 100; lightValue stays as it was until
            // release.
            val result = formatParamValue(lightValue + scrollValue, 0, 100)
            backLight.alpha = 0.5f + result / 200f
            paramLight.text = "$result%"
        }
    }

    // 放手发送亮度指令
    override fun endScroll() {
        super.endScroll()
        // A release with no drag sends nothing.
        if (scrollValue != 0) {
            // Commits the bounded level; for example, 80 plus an offset of 30 is limited to 100.
            lightValue = formatParamValue(lightValue + scrollValue, 0, 100)
            deviceControlSub(
                listOf(
                    ControlBean(
                        st = device.st, si = device.si, fn = 3, fv = speed,
                        address = device.addr, channel = device.channel, brand = device.brand
                    ),
                    ControlBean(
                        st = device.st, si = device.si, fn = 2, fv = lightValue,
                        address = device.addr, channel = device.channel, brand = device.brand
                    )
                )
            )
            // Resetting the offset means a later release without movement does not send the
            // command again.
            scrollValue = 0
            // The switch and indicator follow the committed level, and 0 shows as off.
            lampPower.isChecked = lightValue > 0
            lightState.visibility = if (lightValue <= 0) View.GONE else View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showDeviceDetail(detail: DeviceDetail) {
        // Shows how many timers the server reports for this device.
        timerCount.text = "${detail.timerCount}个"
    }
}
