/*
 * Opens from a gateway screen with that gateway in the "extra" parcelable and shows a tabbed pager
 * of device-adding pages, with its indicator bound to the pager.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.ui.adapter.GatewayDevicePageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.google.android.material.tabs.TabLayout

class GatewayDeviceAddActivity : BaseActivity() {
    /**
     * Set in setLayout before the adapter is attached; because it is lateinit, reading it before
     * then throws.
     */
    lateinit var gateway: GatewayItem

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_config_device)
        gateway = intent.getParcelableExtra("extra")!!
        setNavTitle("添加设备", true)
        findViewById<ViewPager>(R.id.messagePager).adapter = GatewayDevicePageAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.messageIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
    }
}
