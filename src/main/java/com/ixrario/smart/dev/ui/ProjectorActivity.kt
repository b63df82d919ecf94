/*
 * Remote control screen for a projector. Buttons and vertical scroll gestures all go through
 * sendDeviceControl, which adds 100 to the function number while the study switch is checked. The
 * first scroll event of a gesture turns the arrow to 55 or -55 degrees. endScroll then sends
 * function 2 with value 2 or 1 and clears the gesture flag. Service callbacks update the intranet
 * flag or show the UDP send result. The extra config JSON shows or hides funTab.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.DeviceActivity

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_projector.*

class ProjectorActivity : DeviceActivity() {

    // This is true from the first scrollY of a gesture until endScroll, so only the first
    // direction in a gesture counts.
    private var isRotate = false

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                esc.id -> sendDeviceControl(3, 0)
                powerOn.id -> sendDeviceControl(1, 1)
                powerOff.id -> sendDeviceControl(1, 0)
            }
        }
    }

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_projector)
        startKeepService()
        modelArrow.post {
            // The arrow starts at -55 degrees, the value endScroll maps to value 1.
            modelArrow.rotation = -55.0f
        }
    }

    override fun serviceResponse(type: String, response: String) {
        if (type == "net_type") {
            //内 外网切换结果
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceOtherConfig(mapJson: String) {
        val controlType = object : TypeToken<HashMap<String, Int>>() {}.type
        val controlMap = gson.fromJson<HashMap<String, Int>>(mapJson, controlType)
        // A "control" value of 1 shows funTab and any other value hides it. A missing key leaves
        // funTab unchanged.
        controlMap["control"]?.apply {
            funTab.visibility = if (this != 1) View.GONE else View.VISIBLE
        }
    }

    override fun addViewListener() {
        powerOff.setOnClickListener(listener)
        powerOn.setOnClickListener(listener)
        esc.setOnClickListener(listener)
    }

    override fun endScroll() {
        super.endScroll()
        if (isRotate) {
            // This compares against the exact values scrollY assigns. Any other rotation sends
            // nothing.
            when (modelArrow.rotation) {
                -55.0f -> sendDeviceControl(2, 1)
                55.0f -> sendDeviceControl(2, 2)
            }
        }
        isRotate = false
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        if (isRotate) return
        if (isUp) {
            modelArrow.rotation = 55.0f
        } else {
            modelArrow.rotation = -55.0f
        }
        isRotate = true
    }

    private fun sendDeviceControl(fn: Int, fv: Int) {
        // For example, pressing power-on with study checked calls deviceControl(101, 1).
        deviceControl( if (study.isChecked) 100 + fn else fn, fv)
    }

}
