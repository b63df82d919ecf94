/*
 * Screen that controls one device and shows its state. Clicks on three layout rows send code 1
 * with a value, and the config button opens CurTestActivity. A vertical drag maps finger travel
 * onto the 0 to 180 range, and the resulting value is sent under code 2 when the drag ends.
 * scrollY and endScroll share scrollTemp and recentTemp: scrollY previews recentTemp plus the drag
 * offset, and endScroll commits it. Service messages tagged with the device's st-si pair are
 * parsed as ParamValue and shown either at once or through a one-second timer.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils

import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class RollingActivity : DeviceActivity() {

    /**
     * Bounds used by formatTemp to clamp every dragged value, including the one sent on endScroll.
     */
    private var minTemp: Int = 0
    private var maxTemp: Int = 180

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_rolling)
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        // Only messages whose type matches this device's st and si joined by a hyphen are parsed;
        // other types are handled by the branches below.
        if (type == "${device.st}-${device.si}") {
            val currentTime = System.currentTimeMillis()
            LogUtils.error(response)
            val paramValue: ParamValue? = gson.fromJson(response, ParamValue::class.java)
            if (paramValue != null) {
                // A reply arriving within 1000 ms of controlTime, in either direction thanks to
                // abs, goes through the timer, so a burst of replies shows only the last one. A
                // zero controlTime skips the delay.
                if (controlTime != 0L && abs(currentTime - controlTime) <= 1000) {
                    delayShowDeviceParam(paramValue.fn, paramValue.fv)
                } else {
                    showDeviceParam(paramValue.fn, paramValue.fv)
                }
            }
        } else if (type == "net_type") {
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    var showTimer: Timer? = null
    // Shows the parameter one second later, replacing any display still pending
    private fun delayShowDeviceParam(fn: Int, fv: Int) {
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the timer thread, so showTimer is only read and cleared on the
                // main thread, where delayShowDeviceParam also runs.
                timer.cancel()
                runOnUiThread {
                    // A newer call has replaced the timer, so this stale value is dropped.
                    if (showTimer !== timer) return@runOnUiThread
                    showTimer = null
                    showDeviceParam(fn, fv)
                }
            }
        }, Date(System.currentTimeMillis() + 1000))
    }

    override fun showDeviceParamJson(paramJson: String) {
        LogUtils.error(mTAG, device.name + paramJson)
        // The JSON is read as a map from fn to fv; entries with a null value are skipped, and a
        // null map shows nothing.
        val config: HashMap<Int, Int>? = gson.fromJson(paramJson, ConfigData.paramType)
        if (config != null) {
            for (key in config.keys) {
                val value: Int? = config[key]
                if (value != null) {
                    showDeviceParam(key, value)
                }
            }
        }
    }

    fun showDeviceParam(fn: Int, fv: Int) {
        LogUtils.error(mTAG, "$fn -- $fv")
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.openCur).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.closeCur).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.stopCur).setOnClickListener(listener)
        findViewById<Button>(R.id.config).setOnClickListener(listener)
    }

    /**
     * Clamps to minTemp..maxTemp, for example 200 becomes 180 and -5 becomes 0.
     */
    private fun formatTemp(temp: Int): Int {
        return when {
            temp > maxTemp -> maxTemp
            temp < minTemp -> minTemp
            else -> temp
        }
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        // Guards against dividing by a zero height. Example: range 180, y 250, dmHeight 1000 gives
        // 45, which becomes -45 when not up; with recentTemp 0 the shown value clamps to 0.
        if (dmHeight > 0) {
            scrollTemp = ((maxTemp - minTemp) * (y / dmHeight)).toInt()
            scrollTemp = if (isUp) scrollTemp else -scrollTemp
            findViewById<TextView>(R.id.paramTemp).text = formatTemp(recentTemp + scrollTemp).toString()
            rotateTempImage(formatTemp(recentTemp + scrollTemp))
        }
    }

    private var scrollTemp: Int = 0
    private var recentTemp: Int = 0
    override fun endScroll() {
        super.endScroll()
        // A drag with no net offset sends nothing and leaves recentTemp unchanged.
        if (scrollTemp != 0) {
            val temp = formatTemp(recentTemp + scrollTemp)
            recentTemp = temp
            scrollTemp = 0
            rotateTempImage(temp)
            deviceControl(2, recentTemp)
        }
    }

    /**
     * Last value the arrow was rotated to; the arrow is only rotated again when the value differs.
     */
    private var indicatorTemp = 29
    private fun rotateTempImage(temp:Int){
        if (temp != indicatorTemp){
            // The value maps to degrees offset by 90, so 90 points at 0 degrees and 0 at -90.
            findViewById<ImageView>(R.id.modelArrow).rotation = temp - 90f
            indicatorTemp = temp
        }
    }

    /**
     * Each view is looked up by id on every click to decide which control to send.
     */
    private val listener = View.OnClickListener {
        if (it.id == findViewById<RelativeLayout>(R.id.openCur).id) {
            findViewById<RadioButton>(R.id.open).isChecked = true
            deviceControl(1, 1)
        } else if (it.id == findViewById<RelativeLayout>(R.id.stopCur).id) {
            findViewById<RadioButton>(R.id.stop).isChecked = true
            deviceControl(1, 2)
        } else if (it.id == findViewById<RelativeLayout>(R.id.closeCur).id) {
            findViewById<RadioButton>(R.id.close).isChecked = true
            deviceControl(1, 0)
        } else if (it.id == findViewById<Button>(R.id.config).id) {
            // Passes device.id under "extra" to the test screen.
            startActivity(Intent(this, CurTestActivity::class.java).putExtra("extra", device.id))
        }
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
    }

}
