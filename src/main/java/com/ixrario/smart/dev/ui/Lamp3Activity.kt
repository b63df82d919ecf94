/*
 * Shows and controls a lamp's power, brightness and colour temperature. Incoming values arrive as
 * function/value pairs, either singly from serviceResponse or as a JSON map from
 * showDeviceParamJson, and showDeviceParam renders them: 1 is power, 2 is brightness, 3 is
 * temperature. Vertical drags preview brightness and horizontal drags preview temperature on
 * screen only, holding the offset in scrollValue or scrollTemp. endScroll then adds those offsets
 * into lightValue and tempValue and sends one control batch. Every batch this screen sends starts
 * with function 4 carrying speed, which onResume reads from the device's stored config.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.StatusBarUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class Lamp3Activity : DeviceActivity() {

    private var showTimer: Timer? = null
    /**
     * Last committed colour temperature, shown as the text and used as the base for horizontal
     * drags; expected to lie between minTemp and maxTemp.
     */
    private var tempValue = 0
    /**
     * Last committed brightness percentage, the base that vertical drag offsets are added to.
     */
    private var lightValue = 1
    private var minTemp = 0
    private var maxTemp = 200
    /**
     * In-progress drag offsets; they stay nonzero only between a scroll and the endScroll that
     * folds them in.
     */
    private var scrollValue = 0
    private var scrollTemp = 0
    /**
     * Sent as function 4 ahead of every command; keeps 48 unless otherConfig holds a "speed"
     * entry.
     */
    private var speed = 48

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp3)
        StatusBarUtils.translucentStatusBar(this)
        marginStateBarHeight(findViewById(R.id.titleLayout))
        setNavBackground()
        startKeepService()
    }

    private fun setNavBackground() {
        findViewById<TextViewPlus>(R.id.navTitle).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon2).setBackgroundResource(R.drawable.bg_ripple_rect_)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the device by id from the DAO so that otherConfig is read from the stored
        // record.
        device = deviceEntityDao.load(device.id)
        if (!TextUtils.isEmpty(device.otherConfig)) {
            val type = object : TypeToken<HashMap<String, Int>>() {}.type
            val config = gson.fromJson<HashMap<String, Int>>(device.otherConfig, type)
            // A config without a "speed" key leaves the current value unchanged.
            config["speed"]?.let {
               speed = it
            }
        }
    }

    override fun serviceResponse(type: String, response: String) {
        // The topic "st-si" of this device carries one function/value pair; the other types report
        // the network mode and the result of an intranet send.
        if (type == "${device.st}-${device.si}") {
            System.currentTimeMillis()
            val value = gson.fromJson(response, ParamValue::class.java)
            value?.run {
                showDeviceParam(fn, value.fv)
            }
        } else if (type == "net_type") {
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            // Reports whether the intranet send succeeded, based on the literal response "true".
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // The JSON maps function numbers to values; each entry goes through showDeviceParam, and a
        // null map does nothing.
        val paramMap = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        paramMap?.keys?.forEach { key ->
            paramMap[key]?.let {
                showDeviceParam(key, it)
            }
        }
    }

    private fun delayShowDeviceParam() {
        showTimer?.cancel()
        showTimer = null
        val timer = Timer()
        showTimer = timer
        val time = System.currentTimeMillis() + 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // Clears the field only if no newer timer has replaced this one in the meantime,
                // so a later pending refresh is not lost.
                if (showTimer === timer) showTimer = null
                runOnUiThread {
                    showDeviceParamJson(getDeviceParams())
                }
            }
        }, Date(time))
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            1 -> {
                val checkBox = findViewById<CheckBox>(R.id.lampPower)
                checkBox.isChecked = fv == 1
                val lightState = findViewById<ImageView>(R.id.lightState)
                lightState.visibility = if (fv == 1) View.VISIBLE else View.GONE
            }
            2 -> {
                lightValue = fv
                val paramLight = findViewById<TextView>(R.id.paramLight)
                paramLight.text = "$fv%"
                val backLight = findViewById<RelativeLayout>(R.id.backLight)
                // Maps brightness to alpha from 0.5 to 1.0, e.g. 0 gives 0.5, 50 gives 0.75 and
                // 100 gives 1.0.
                backLight.alpha = (fv / 200F) + 0.5F
            }
            3 -> {
                tempValue = fv
                val colorTemp = findViewById<TextView>(R.id.colorTemp)
                colorTemp.text = "$fv"
                showProgress(tempValue)
                showTempColor(fv)
            }
        }
    }

    override fun addViewListener() {
        findViewById<CheckBox>(R.id.lampPower).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                val lightState = findViewById<ImageView>(R.id.lightState)
                lightState.visibility = if (isChecked) View.VISIBLE else View.GONE
                // Sends speed (function 4) before power (function 1, value 1 or 0).
                deviceControlSub(listOf(
                        ControlBean(device.st, device.si, 4, speed, device.addr, device.channel, device.brand),
                        ControlBean(device.st, device.si, 1, if (isChecked) 1 else 0, device.addr, device.channel, device.brand)))
            }
        }
        findViewById<LinearLayout>(R.id.timerSet).setOnClickListener {
            // A null or zero deviceId blocks opening the timer screen and shows a toast instead.
            if (device.deviceId == null || device.deviceId == 0L) {
                toast("请先上传设备")
            } else {
                startActivity(Intent(this, DevTimerActivity::class.java).putExtra("extra", device.deviceId!!))
            }
        }
    }

    override fun scrollY(isUp: Boolean, scrollY: Float) {
        if (dmHeight > 0) {
            // The offset is the share of the screen height dragged, e.g. a drag of half of
            // dmHeight gives 50; a downward drag makes it negative.
            scrollValue = (100 * (scrollY / dmHeight)).toInt()
            if (!isUp) {
                scrollValue = -scrollValue
            }
            // Previews only, so lightValue stays at its committed value until endScroll.
            val fv = formatParamValue(lightValue + scrollValue, 0, 100)
            val backLight = findViewById<RelativeLayout>(R.id.backLight)
            backLight.alpha = (fv / 200F) + 0.5F
            val paramLight = findViewById<TextView>(R.id.paramLight)
            paramLight.text = "$fv%"
        }
    }

    override fun scrollX(isLeft: Boolean, scrollX: Float) {
        if (dmWidth > 0) {
            // A drag across the full width spans the whole range, e.g. a quarter of dmWidth gives
            // 200 / 4 = 50; a leftward drag makes it negative.
            scrollTemp = ((maxTemp - minTemp) * (scrollX / dmWidth)).toInt()
            if (isLeft) {
                scrollTemp = -scrollTemp
            }
            val fv = formatParamValue(tempValue + scrollTemp, minTemp, maxTemp)
            val colorTemp = findViewById<TextView>(R.id.colorTemp)
            colorTemp.text = "$fv"
            showProgress(fv)
            showTempColor(fv)
        }
    }

    override fun endScroll() {
        super.endScroll()
        // Folds the offset into the base and resets it, so the next drag starts from the new
        // value; the power box and lamp image then follow whether brightness is above 0.
        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 100)
            scrollValue = 0
            val checkBox = findViewById<CheckBox>(R.id.lampPower)
            checkBox.isChecked = lightValue > 0
            val lightState = findViewById<ImageView>(R.id.lightState)
            lightState.visibility = if (lightValue > 0) View.VISIBLE else View.GONE
        }
        if (scrollTemp != 0) {
            tempValue = formatParamValue(tempValue + scrollTemp, minTemp, maxTemp)
            scrollTemp = 0
        }
        // Sends speed, temperature and brightness on every end of scroll, including when neither
        // offset changed.
        deviceControlSub(listOf(
                ControlBean(device.st, device.si, 4, speed, device.addr, device.channel, device.brand),
                ControlBean(device.st, device.si, 3, tempValue, device.addr, device.channel, device.brand),
                ControlBean(device.st, device.si, 2, lightValue, device.addr, device.channel, device.brand)))
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        val timerCount = findViewById<TextView>(R.id.timerCount)
        timerCount.text = "${detail.timerCount}个"
    }

    private fun showProgress(value: Int) {
        // Maps the temperature to a dial rotation of 0 to 180 degrees, e.g. 100 in the range 0 to
        // 200 gives 90.
        val rotation = ((value - minTemp) * 1.0F / (maxTemp - minTemp)) * 180
        val tempProgress = findViewById<RelativeLayout>(R.id.colorProgress)
        tempProgress.rotation = rotation
    }

    private fun showTempColor(value: Int) {
        val freeColor = resources.getColor(R.color.background_color)
        val tempColor = DeviceUtils.tempToRgbColor(value)
        // Gradient from the screen background colour at the top to the temperature's colour at the
        // bottom, replacing the backLight background each time.
        val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(freeColor, tempColor))
        gradientDrawable.gradientType = GradientDrawable.RECTANGLE
        val backLight = findViewById<RelativeLayout>(R.id.backLight)
        backLight.background = gradientDrawable
    }
}
