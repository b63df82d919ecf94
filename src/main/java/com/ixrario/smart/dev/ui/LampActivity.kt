/*
 * Shows and controls a lamp device. Parameter updates from the service, or a JSON map of parameter
 * numbers to values, all go through showDeviceParam, which syncs the power checkbox and the light
 * icon. User taps on the checkbox update the icon and send a control command, and the timer row
 * opens the timer screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.elvarel.frame.utils.StatusBarUtils

class LampActivity: DeviceActivity() {

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp)
        StatusBarUtils.translucentStatusBar(this)
        val headLayout = findViewById<View>(R.id.titleLayout)
        marginStateBarHeight(headLayout)
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        // Only messages keyed by this device's st and si values, joined by a hyphen, carry
        // parameter updates; the other types report the network mode or an intranet send result.
        if (type == "${device.st}-${device.si}") {
            val data = gson.fromJson(response, ParamValue::class.java)
            if (data != null) {
                showDeviceParam(data.fn, data.fv)
            }
        } else if (type == "net_type") {
            isIntra = response == "intranet"
        } else if (type == "udp_control") {
            toast(if (response=="true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // Parses a map of parameter number to value; for example {"1":1} gives showDeviceParam(1,
        // 1), which shows the lamp as on, and entries with null values are skipped.
        val data = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        data?.keys?.forEach {
            val value = data[it]
            if (value != null) {
                showDeviceParam(it, value)
            }
        }
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        // Only parameter 1, the lamp power, is handled: fv 1 means on, any other value means off,
        // and other parameter numbers are ignored.
        when(fn) {
            //灯台开关
            1 -> {
                findViewById<CheckBox>(R.id.lampPower).let {
                    it.isChecked = fv == 1
                }
                findViewById<ImageView>(R.id.lightState).visibility = if (fv==1) View.VISIBLE else View.GONE
            }
        }
    }

    override fun addViewListener() {
        findViewById<CheckBox>(R.id.lampPower).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                findViewById<ImageView>(R.id.lightState).visibility = if (isChecked) View.VISIBLE else View.GONE
                deviceControl(1, if (isChecked) 1 else 0)
            }
        }
        findViewById<LinearLayout>(R.id.timerSet).setOnClickListener {
            // The timer screen opens only when the device id is non-null and non-zero, and that id
            // is passed as the extra.
            if (device.deviceId != null && (device.deviceId == null || device.deviceId != 0L)) {
                startActivity(Intent(this, DevTimerActivity::class.java).putExtra("extra", device.deviceId!!))
            } else {
                toast("请先上传设备")
            }
        }
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        findViewById<TextView>(R.id.timerCount).text = "${detail.timerCount}个"
    }
}
