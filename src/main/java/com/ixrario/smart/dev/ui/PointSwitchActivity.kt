/*
 * Controls one device: three rows send a command with first argument 1 and value 1, 2 or 0, and a
 * dialog sends a keep time with first argument 2. Replies come through serviceResponse by type. A
 * device reply within a second of the last control is shown one second later through showTimer.
 * showDeviceParam, where both paths end, only logs.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RelativeLayout

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.KeepSetDialog
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.ui.widget.TextViewPlus

import java.util.Date
import java.util.Timer
import java.util.TimerTask

class PointSwitchActivity : DeviceActivity() {

    /**
     * Pending delayed-display timer; starting a new one cancels the old.
     */
    internal var showTimer: Timer? = null

    private val listener = View.OnClickListener {
        when (it.id) {
            findViewById<RelativeLayout>(R.id.openCur).id -> {
                // The radio is checked before sending, so the UI shows the choice whatever the
                // device answers.
                findViewById<RadioButton>(R.id.open).isChecked = true
                deviceControl(1, 1)
            }
            findViewById<RelativeLayout>(R.id.stopCur).id -> {
                findViewById<RadioButton>(R.id.stop).isChecked = true
                deviceControl(1,2)
            }
            findViewById<RelativeLayout>(R.id.closeCur).id -> {
                findViewById<RadioButton>(R.id.close).isChecked = true
                deviceControl(1,0)
            }
            findViewById<RelativeLayout>(R.id.updateKeep).id -> {
                KeepSetDialog(this@PointSwitchActivity, object : DelaySetListener {
                    override fun onDelaySet(second: Long, display: String) {
                        findViewById<TextViewPlus>(R.id.keepTime).text = second.toString()
                        // toInt keeps the low 32 bits, so seconds above Int.MAX_VALUE wrap; the
                        // label shows the full Long.
                        deviceControl(2,second.toInt())
                    }
                }).show()
            }
        }
    }

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_point_switch)
        startKeepService()
    }

    override fun showDeviceDetail(detail: DeviceDetail) {

    }

    override fun serviceResponse(type: String, response: String) {
        // Device replies are keyed as st, '-', si, e.g. st 3 and si 12 give "3-12".
        if (type == device.st.toString() + "-" + device.si) {
            val tmpNow = System.currentTimeMillis()
            LogUtils.error(response)
            val paramValue = gson.fromJson(response, ParamValue::class.java)
            if (paramValue != null) {
                // controlTime 0 means no control sent yet. Example: control at 10000 ms, reply at
                // 10400 gives a gap of 400 ≤ 1000, so display waits; a reply at 11500 shows at
                // once.
                if (controlTime != 0L && Math.abs(tmpNow - controlTime) <= 1000) {
                    delayShowDeviceParam(paramValue.fn, paramValue.fv)
                } else {
                    showDeviceParam(paramValue.fn, paramValue.fv)
                }
            }
        } else if (type == "udp_control") {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        } else if (type == "net_type") {
            // True only for exactly "intranet"; any other value clears it.
            isIntra = "intranet" == response
        }
    }

    /**
     * 数据同步延时显示
     */
    private fun delayShowDeviceParam(fn: Int, fv: Int) {
        // Cancelling the earlier timer drops its value, so only the newest reply of a burst is
        // shown.
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val stepDate = Date(System.currentTimeMillis() + 1000)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling ends this one-shot timer's thread; the identity check stops an older
                // timer from clearing a newer one.
                timer.cancel()
                runOnUiThread {
                    if (showTimer === timer) {
                        showTimer = null
                    }
                    showDeviceParam(fn, fv)
                }
            }
        }, stepDate)
    }


    override fun showDeviceParamJson(paramJson: String) {
        LogUtils.error(mTAG, device.name + paramJson)
        // Entries with null values are skipped; the rest show immediately, without the delay.
        val paramList = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (paramList != null) {
            for (fn in paramList.keys) {
                val fv = paramList.get(fn)
                if (fv != null) {
                    showDeviceParam(fn, fv)
                }
            }
        }
    }

    internal fun showDeviceParam(fn: Int, fv: Int) {
        LogUtils.error(mTAG,fn.toString()+" -- "+fv)
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.openCur).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.closeCur).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.stopCur).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateKeep).setOnClickListener(listener)
    }
}
