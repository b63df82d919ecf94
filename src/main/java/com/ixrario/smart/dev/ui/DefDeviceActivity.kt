/*
 * Shows a fixed default device layout and only logs the inherited device as JSON, at error level,
 * when init data is shown.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils

/**
 * 默认页面
 */
class DefDeviceActivity : DeviceActivity() {

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_def_device)
    }

    override fun showInitData() {
        LogUtils.error(gson.toJson(device))
    }
}
