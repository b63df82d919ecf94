/*
 * Sends a remote lock or unlock command to the device of the stored home. Once the typed operation
 * password matches a fixed value, sendLock wraps a lock flag and a timestamp in an MQPayload and
 * serialises it to JSON. It then posts that JSON through the device API with the user token,
 * tagged send. A success shows the server message, and an error only hides the loading indicator.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostDownMq
import com.ixrario.smart.dev.service.mq.MQPayload
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils

class HostLockActivity : BaseActivity() {

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@HostLockActivity, currentFocus)

            when (v.id) {
                findViewById<Button>(R.id.messageSend).id -> {
                    // Any other input only shows a toast; nothing is sent.
                    if ("135246" == findViewById<EditText>(R.id.password).text.toString()) {
                        sendLock()
                    } else {
                        toast("操作密码错误")
                    }
                }

            }
        }
    }

    private lateinit var homeInfo: HomeBean

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_host_lock)
        setNavTitle("远程锁机", true)

        // Requires a HomeBean saved under home_info; its deviceSn is both shown on screen and used
        // as the command target.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        findViewById<TextView>(R.id.homeNo).text = homeInfo.deviceSn
    }

    private fun sendLock() {
        val mqPayload = MQPayload<Map<String, String>>()
        mqPayload.time = System.currentTimeMillis().toString()
        val payload: MutableMap<String, String> = HashMap()
        // A checked open radio yields "0"; if open is unchecked the value is "1", which is the
        // lock case.
        payload["lock"] = if (findViewById<RadioButton>(R.id.open).isChecked) "0" else "1"
        mqPayload.payload = payload

        LogUtils.error(gson.toJson(mqPayload))

        var call = SPUtils.getInstance().getString("user_token")?.let {
            // The payload travels as a JSON string inside HostDownMq, next to fixed sender and
            // command fields and the device serial.
            RetrofitUtils.deviceApi.hostDown(it, HostDownMq("SH-COMPANY", homeInfo.deviceSn, "1007", gson.toJson(mqPayload)))
        }
        enqueueCall(call, "send")
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.messageSend).setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "send" -> {
                toast(msg)
            }
        }
    }

    override fun showInitData() {

    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // Overrides the error callback with only dismissLoading, so no error text is shown on this
        // screen.
        dismissLoading()
    }
}
