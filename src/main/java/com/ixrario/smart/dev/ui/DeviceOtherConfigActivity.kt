package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvarel.frame.utils.CommonUtils
import com.google.gson.JsonParser
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.DeviceParcelize
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.common.RgbUtils

/**
 * Edits a device's other config (the JSON text kept in otherConfig, e.g. a camera's video
 * settings), as opened from DeviceSetActivity with a DeviceParcelize under "extra". Saving
 * returns the text as the String "result"; an empty text returns "".
 */
class DeviceOtherConfigActivity : BaseActivity() {
    private lateinit var device: DeviceParcelize

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_other_config)
        setNavTitle("其他配置", true)
        setNavRight("保存", listener)
        device = intent.getParcelableExtra("extra")!!
        findViewById<TextView>(R.id.deviceInfo).text =
            "st:${device.st}  si:${device.si}  地址:${RgbUtils.colorToHex(device.addr)}  通道:${RgbUtils.colorToHex(device.channel)}"
        findViewById<EditText>(R.id.configEdit).setText(device.config ?: "")
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        val config = findViewById<EditText>(R.id.configEdit).text.toString().trim()
        // Readers parse otherConfig with gson, so only a JSON object (or nothing) is accepted.
        if (config.isNotEmpty() && runCatching { JsonParser.parseString(config).isJsonObject }.getOrDefault(false).not()) {
            toast("配置格式错误，请输入JSON对象")
            return@OnClickListener
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("result", config))
        finish()
    }
}
