/*
 * Shows the icon chooser as swipeable pages with a tab indicator. When an icon is chosen, it is
 * passed back to the launching screen, which reads it under its icon request code.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.ui.adapter.IconPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_device_icon.*

class DeviceIconsActivity : BaseActivity() {
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_icon)
        setNavTitle("选择图标", true)
        messagePager.adapter = IconPageAdapter(supportFragmentManager)
        messageIndicator.setupWithViewPager(messagePager)
    }

    // Puts the icon under the "result" key with RESULT_OK, then finishes so the caller receives
    // it.
    fun returnIcon(icon: IconItem) {
        val intent = Intent()
        intent.putExtra("result", icon)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
