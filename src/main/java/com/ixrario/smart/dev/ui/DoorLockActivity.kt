/*
 * Shows and toggles a door lock's state, with tap commands going out through deviceControl and
 * state pushes coming in from a background service. serviceResponse routes messages by type: the
 * device's own "st-si" channel carries parameter values, while two other types report
 * local-network send results and the network kind. Values arriving within a second of controlTime
 * are shown only after a one-second delay. That delay uses a single replaceable Timer, so only the
 * newest delayed value reaches the screen.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils
import kotlinx.android.synthetic.main.activity_door_lock.*
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class DoorLockActivity : DeviceActivity() {
    /**
     * Holds the pending delayed update, if any; each new delayed value cancels and replaces it.
     */
    var showTimer : Timer? = null
    private val listener = View.OnClickListener {
        when (it.id) {
                openCur.id -> {
                    open.isChecked = true
                    // Checks the radio at once so the tap shows before any push arrives; parameter
                    // 1 is the one showDeviceParam maps to these two buttons.
                    deviceControl(1, 1)
                }
            closeCur.id -> {
                    close.isChecked = true
                    deviceControl(1, 0)
                }
            }
        }


    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_door_lock)
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        if (type == "${device.st}-${device.si}") {
            val ct = System.currentTimeMillis()
            LogUtils.error( response)
            val paramValue = gson.fromJson(response, ParamValue::class.java)
            paramValue?.let {
                // Within a second of a control command, show the state only after a delay
                if(controlTime ==0L || Math.abs(ct- controlTime)>1000) {
                    showDeviceParam(paramValue.fn, paramValue.fv)
                }else{
                    delayShowDeviceParam(paramValue.fn, paramValue.fv)
                }
            }
        } else if (type == "udp_control") {
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }else if (type == "net_type") {
                isIntra = "intranet" == response
        }
    }

    private fun delayShowDeviceParam(fn:Int,fv:Int){
        showTimer?.cancel()?.apply {
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val date = System.currentTimeMillis() + 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // The identity check stops this task from clearing a newer timer set by a later
                // call.
                if (showTimer === timer) showTimer = null
                // TimerTask runs on the Timer's own thread, so the view change is posted to the UI
                // thread.
                runOnUiThread {
                    showDeviceParam(fn, fv)
                }
            }
        }, Date(date))
    }
    override fun showDeviceParamJson(paramJson: String) {
        LogUtils.error(mTAG, device.name + paramJson)
        val params: HashMap<Int, Int>? =
            gson.fromJson(paramJson, ConfigData.paramType)
        params?.let {
            it.keys.forEach { key ->
                val value = params[key]
                value?.let {
                    showDeviceParam(key, value)
                }
            }
        }
    }

    fun showDeviceParam(fn:Int,fv:Int){
        LogUtils.error(mTAG,"$fn -- $fv")
        // fn 1 is the lock: 1 open, 0 closed, as the taps show it
        if (fn == 1) {
            // Values other than 0 and 1 leave both buttons as they are.
            if (fv == 1) open.isChecked = true else if (fv == 0) close.isChecked = true
        }
    }

    override fun addViewListener() {
        openCur.setOnClickListener(listener)
        closeCur.setOnClickListener(listener)
    }

    override fun showDeviceDetail(detail: DeviceDetail) {

    }
}
