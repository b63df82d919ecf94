/*
 * Drives the control screen for a heating device: it shows power, target temperature and current
 * temperature, and sends user changes back through deviceControl. State reports arrive in
 * serviceResponse as JSON tagged with the device's st-si key and are drawn by showDeviceParam.
 * Reports that land within one second of controlTime are not drawn; instead, the full parameter
 * set from getDeviceParams is redrawn a second later. A vertical drag previews a new target
 * temperature, and endScroll commits it. The dial is turned by relative rotation, so indicatorTemp
 * must always match what the dial currently shows.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.StatusBarUtils
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * 采暖设备控制界面
 */
class HeatingActivity : DeviceActivity() {

    var showTimer: Timer? = null
    private var scrollTemp = 0
    private var minTemp = 16
    private var maxTemp = 32
    /**
     * Last committed target temperature. It is changed only by an fn 2 report or by endScroll,
     * never during a drag.
     */
    private var recentTemp = 25
    /**
     * Temperature the dial currently points at. It starts at 29 while recentTemp is 25, so the
     * first rotation turns the dial by (25-29)*5 = -20 degrees.
     */
    private var indicatorTemp = 29

    /**
     * 布局相关内容
     */
    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_heating)
        //允许浅色状态栏
        StatusBarUtils.setLightStatusBar(this, true)
        setNavBackground()

        Handler().postDelayed({
            rotateTempImage(recentTemp)
        }, 300)

        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "${device!!.st}-${device!!.si}" -> {
                val nowTime = System.currentTimeMillis()
                val msg = gson.fromJson<ParamValue>(response, ParamValue::class.java)
                if (msg != null) {
                    // Math.abs handles either order of the two timestamps. A value of 0 means no
                    // command has been sent yet, so the report is shown at once.
                    if (controlTime == 0L || Math.abs(nowTime - controlTime) > 1000) {
                        showDeviceParam(msg.fn, msg.fv)
                    } else {
                        delayShowDeviceParam()
                    }
                }
            }
            "udp_control" -> {
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
            }
            "net_type" -> {
                isIntra = "intranet" == response
            }
        }
    }

    private fun delayShowDeviceParam() {
        // Cancelling any pending timer means a burst of reports yields a single redraw, one second
        // after the last of them.
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val currentTime = System.currentTimeMillis()
        val futureTime = currentTime + 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // TimerTask runs on the timer's own thread, so the view updates are moved to the
                // UI thread.
                runOnUiThread {
                    showDeviceParamJson(getDeviceParams())
                }
            }
        }, Date(futureTime))
    }

    override fun showDeviceParamJson(paramJson: String) {
        LogUtils.error(device!!.name + paramJson)
        val parameters = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (parameters != null) {
            for (fn in parameters.keys) {
                val fv = parameters[fn]
                // Entries with a null value are skipped, and fn codes other than 1 to 3 are
                // ignored by showDeviceParam.
                if (fv != null) {
                    showDeviceParam(fn, fv)
                }
            }
        }
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            1 -> {
                val heatingPower = findViewById<CheckBox>(R.id.heatingPower)
                heatingPower.isChecked = fv == 1
            }
            // The dial is rotated via post on the dial view, so it runs as a later UI-thread task
            // rather than inside the current call.
            2 -> {
                recentTemp = fv
                val paramTemp = findViewById<TextView>(R.id.paramTemp)
                paramTemp.text = fv.toString()
                val tempPanelBack = findViewById<ImageView>(R.id.tempPanelBack)
                tempPanelBack.post {
                    rotateTempImage(fv)
                }
            }
            // The reading is sent in tenths of a degree: fv 235 becomes 23.5 before formatting.
            // The panel stays hidden until the first such report.
            3 -> {
                val tempView = findViewById<LinearLayout>(R.id.tempView)
                tempView.visibility = View.VISIBLE
                val tempNow = findViewById<TextView>(R.id.tempNow)
                tempNow.text = CommonUtils.formatRMBnoZero(fv / 10.0) + "℃"
            }
        }
    }

    private fun setNavBackground() {
        val navTitle = findViewById<TextViewPlus>(R.id.navTitle)
        navTitle.setBackgroundResource(R.drawable.bg_ripple_rect_heating)
        val leftImgBtn = findViewById<ImageButton>(R.id.navIcon)
        leftImgBtn.setBackgroundResource(R.drawable.bg_ripple_rect_heating)
        val rightImgBtn = findViewById<ImageButton>(R.id.navIcon2)
        rightImgBtn.setBackgroundResource(R.drawable.bg_ripple_rect_heating)
    }

    override fun addViewListener() {
        //电源开关
        val heatingPower = findViewById<CheckBox>(R.id.heatingPower)
        heatingPower.setOnCheckedChangeListener { buttonView, checked ->
            if (buttonView!!.isPressed) {
                deviceControl(1, if (checked) 1 else 0)
            }
        }
        //定时
        val timerSet = findViewById<LinearLayout>(R.id.timerSet)
        timerSet.setOnClickListener {
            // A missing deviceId or an id of 0 blocks the timer screen.
            if (device!!.deviceId == null || device!!.deviceId == 0L) {
                toast("请先上传设备")
                return@setOnClickListener
            }
            startActivity(Intent(this@HeatingActivity, DevTimerActivity::class.java)
                    .putExtra("extra", device!!.deviceId!!))
        }
    }

    /**
     * Clamps to the range 16 to 32 inclusive, for example 35 becomes 32 and 10 becomes 16.
     */
    private fun formatTemp(temp: Int): Int {
        return when {
            temp > maxTemp -> maxTemp
            temp < minTemp -> minTemp
            else -> temp
        }
    }

    override fun scrollY(up: Boolean, disY: Float) {
        super.scrollY(up, disY)
        if (dmHeight > 0) {
            // A drag over the full dmHeight spans 16 degrees. For example, with dmHeight 800 and
            // disY 200 the result is 16*0.25 = 4. toInt truncates, so short drags give 0.
            scrollTemp = ((maxTemp - minTemp) * (disY / dmHeight)).toInt()
            if (!up) {
                scrollTemp = -scrollTemp
            }
            // This is computed from the committed recentTemp, so each scroll event previews an
            // absolute offset and never accumulates.
            val temp = recentTemp + scrollTemp
            val paramTemp = findViewById<TextView>(R.id.paramTemp)
            paramTemp.text = formatTemp(temp).toString()

            rotateTempImage(formatTemp(temp))
        }
    }

    override fun endScroll() {
        super.endScroll()
        // recentTemp changes when a drag ends or a state report arrives. scrollTemp is not clamped
        // itself, so the sum is clamped here before the command is sent.
        if (scrollTemp != 0) {
            recentTemp = formatTemp(recentTemp + scrollTemp)
            val fv = recentTemp
            scrollTemp = 0
            rotateTempImage(fv)
            // A drag that produced no whole-degree change sends nothing.
            deviceControl(2, fv)
        }
    }

    /**
     * 界面表盘的旋转
     */
    private fun rotateTempImage(temp: Int) {
        if (temp != indicatorTemp) {
            // Five degrees of rotation per degree of temperature. Moving from 25 to 28 adds +15 to
            // both the back image and the pointer image.
            val angle = (temp - indicatorTemp) * 5f
            val tempPanelBack = findViewById<ImageView>(R.id.tempPanelBack)
            tempPanelBack.rotation = tempPanelBack.rotation + angle
            val tempPanelPoint = findViewById<ImageView>(R.id.tempPanelPoint)
            tempPanelPoint.rotation = tempPanelPoint.rotation + angle
            indicatorTemp = temp
        }
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        val timerCount = findViewById<TextView>(R.id.timerCount)
        timerCount.text = detail.timerCount.toString() + "个"
    }
}
