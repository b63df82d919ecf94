/*
 * Shows and controls a single-bar curtain device. The open and close buttons send a command and
 * start a timer thread whose messages, handled by `handler`, step `times`. That moves the bar and
 * the percent label until a limit or stop. Status pushed by the service, or a JSON map of
 * parameters, sets `openValue` and `times` directly. A vertical drag previews a new opening, and
 * `endScroll` sends it and syncs `times`.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.TimerThread
import kotlinx.android.synthetic.main.activity_curtain.*

class CurtainActivity : DeviceActivity() {

    // Curtain opening in percent, 0–100; the base that drags add to.
    private var openValue = 0
    private lateinit var clipDrawable: ClipDrawable
    // Opening as a ClipDrawable level, 0–10000; times / 100 gives the percent shown.
    private var times = 0
    private var timerThread: TimerThread? = null
    private val messageWhat = 1
    private val sleepTime = 10
    private var isOpen = true
    // Signed change from the current drag, kept for `endScroll`.
    private var scrollValue = 0

    private var listener = View.OnClickListener { v ->
        CommonUtils.hideSoftInput(this@CurtainActivity,currentFocus)
        when (v.id) {
            openCur.id -> {
                // fn 1 carries the motor action: 1 opens, 0 closes and 2 stops.
                deviceControl(1, 1)
                isOpen = true
                startCountDown()
            }
            closeCur.id -> {
                deviceControl(1, 0)
                isOpen = false
                startCountDown()
            }
            stopCur.id -> {
                deviceControl(1, 2)
                timerThread?.pauseThread()
                // Takes the percent from where the animation stopped, so a following drag starts
                // there.
                openValue = times / 100
            }
            // The navigation button and the config button both open the test screen for this
            // device's id.
            findViewById<TextView>(R.id.navRight).id, config.id -> {
                startActivity(Intent(this, CurTestActivity::class.java).putExtra("extra", device.id))
            }
        }
    }
    private var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                messageWhat -> {
                    if (isOpen) {
                        // Each message moves the level by 10 (0.1%). The counter is clamped and
                        // the timer paused at 0 or 10000, so the bar never leaves the drawable's
                        // range.
                        times += 10
                        if (times >= 10000) {
                            timerThread!!.pauseThread()
                            times = 10000
                        }
                    } else {
                        times -= 10
                        if (times <= 0) {
                            timerThread!!.pauseThread()
                            times = 0
                        }
                    }
                    clipDrawable.level = times
                    percent.text = "${times / 100} %"
                }
            }
            super.handleMessage(msg)
        }
    }

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_curtain)
        setNavRight("配置", listener)
        clipDrawable = progress.drawable as ClipDrawable
        clipDrawable.level = times
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "${device.st}-${device.si}" -> {
                if (controlTime != 0L && Math.abs(System.currentTimeMillis() - controlTime) <= 2000) {//操作控制后2秒内不处理状态上报
                    return
                }
                // A null parse result is skipped by the let below.
                var paramValue = gson.fromJson(response, ParamValue::class.java)
                paramValue?.let { showDeviceParam(paramValue.fn, paramValue.fv) }
            }
            "net_type" -> {
                isIntra = "intranet" == response
            }
            "udp_control" -> {
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
            }
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // Each map entry goes to `showDeviceParam`, so only parameter 2 affects the screen. A null
        // map does nothing.
        val map: HashMap<Int, Int>? = gson.fromJson(paramJson, ConfigData.paramType)
        map?.let {
            val iterator = map.keys.iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                map[key]?.let { showDeviceParam(key, it) }
            }
        }
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            2 -> { //开度
                // Values above 100 are capped; e.g. fv 130 shows 100%.
                openValue = if (fv > 100) 100 else fv
                times = openValue * 100
                clipDrawable.level = times
                percent.text = "$openValue%"
            }
        }
    }

    override fun addViewListener() {
        openCur.setOnClickListener(listener)
        stopCur.setOnClickListener(listener)
        closeCur.setOnClickListener(listener)
        config.setOnClickListener(listener)
    }

    // The first call creates and starts the timer thread, and later calls resume it. `isOpen` must
    // be set beforehand because it decides the direction.
    private fun startCountDown() {
        if (timerThread == null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread!!.resumeThread()
        }
    }

    override fun onDestroy() {
        timerThread?.let {
            timerThread!!.pauseThread()
            timerThread = null
        }
        super.onDestroy()
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        // Halts any animation so it cannot overwrite the drag preview.
        timerThread?.pauseThread()
        if (dmHeight > 0) {
            // Drag distance as a share of screen height; e.g. y 300 with dmHeight 600 gives 50,
            // negated when isUp is false. Only the display changes until `endScroll`.
            scrollValue = (100 * (y / dmHeight)).toInt()
            if (!isUp) {
                scrollValue = -scrollValue
            }
            val value = formatParamValue(openValue + scrollValue, 0, 100)
            percent.text = "$value%"
            clipDrawable.level = value * 100
        }
    }

    override fun endScroll() {
        super.endScroll()
        // A drag with no change, such as a tap, sends nothing.
        if (scrollValue != 0) {
            openValue = formatParamValue(openValue + scrollValue, 0, 100)
            deviceControl(2, openValue)
            // Syncs the timer counter so a following open or close continues from the committed
            // opening.
            times = openValue * 100
            scrollValue = 0
        }
    }

}
