/*
 * Device-adding screen that fills a ViewPager with ConfigDevicePageAdapter pages, backed by the
 * activity's fragment manager, and links an indicator to it so tabs and pages move together.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.adapter.ConfigDevicePageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_config_device.*

class ConfigDeviceActivity:BaseActivity() {
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_config_device)
        setNavTitle("添加设备", true)
        messagePager.adapter = ConfigDevicePageAdapter(supportFragmentManager)
        messageIndicator.setupWithViewPager(messagePager)
    }
}
