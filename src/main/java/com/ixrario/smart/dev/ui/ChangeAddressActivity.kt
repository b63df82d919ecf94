/*
 * Changes a device's address by sending a "change-location" command. It encodes the old address
 * address1 and the new address2 as address1 * 256 + address2. Both addresses come from hex-input
 * dialogs, and the old one can also be filled by a "Location" reply after the locate button sends
 * a "location" command. isIntra, which is set from "net_type" messages, picks the route. On the
 * intranet the command goes out as a UdpDownDTO through sendToService with a fresh configId.
 * Otherwise it goes over HTTP with the stored token and the device serial number from the saved
 * home_info. Replies come back either through serviceResponse, keyed by message type, or through
 * onApiResponseSuccess, keyed by the tags "change" and "location".
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.UdpDownDTO
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.TextViewPlus
import java.util.UUID

class ChangeAddressActivity : BaseActivity() {

    /**
     * Requires a saved "home_info"; the !! throws if none is stored.
     */
    private lateinit var home: HomeBean
    /**
     * Empty until the first UDP send; each send replaces it, so serviceResponse matches only the
     * latest command's reply.
     */
    private var configId = ""
    /**
     * Old (address1) and new (address2) addresses as integers; both stay 0 until they are chosen
     * or located.
     */
    private var address1 = 0
    private var address2 = 0

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_change_address)
        setNavTitle("修改设备地址", true)

        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        startKeepService()
    }

    /**
     * "Location" and "Back" are checked before configId, so a configId equal to either of them
     * would never reach the config branch.
     */
    override fun serviceResponse(type: String, response: String) {
        if (type == "Location") {
            val value = gson.fromJson(response, LocationValue::class.java)
            // A location reply fills the old address, both its hex label and its number.
            findViewById<TextViewPlus>(R.id.oldAddress).text = RgbUtils.colorToHex(value.address)
            address1 = value.address
            toast("定位成功")
        } else if (type == "Back") {
            val value = gson.fromJson(response, BackValue::class.java)
            if (value.control == "change-location") {
                toast(if (value.code == 0) "修改成功" else "修改失败")
                // After a successful change, both addresses and their labels are cleared so the
                // next change starts empty.
                if (value.code == 0) {
                    address1 = 0
                    address2 = 0
                    findViewById<TextViewPlus>(R.id.oldAddress).text = ""
                    findViewById<TextViewPlus>(R.id.newAddress).text = ""
                }
            }
        } else if (type == configId) { // 配置返回信息
            if (response == "success") {
                toast("下发成功")
            }
        } else if (type == "net_type") { // 网络类型
            isIntra = "intranet" == response
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "change" -> {
                toast(msg)
            }
            "location" -> {
                toast(msg)
            }
        }
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            findViewById<RelativeLayout>(R.id.selectOld).id -> {
                HexInputDialog(this, "原地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.oldAddress).text = hex
                        address1 = number
                    }
                }).show()
            }
            findViewById<RelativeLayout>(R.id.selectNew).id -> {
                HexInputDialog(this, "新地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.newAddress).text = hex
                        address2 = number
                    }
                }).show()
            }
            findViewById<Button>(R.id.confirmSure).id -> {
                sureConfig()
            }
            findViewById<Button>(R.id.location).id -> {
                hostLocation("open")
            }
        }
    }

    fun sureConfig() {
        // This also blocks sending before any address is picked, because both default to 0.
        if (address1 == address2) {
            toast("原地址和新地址相同")
            return
        }
        if (isIntra) {
            configId = UUID.randomUUID().toString()
            // If both addresses are below 256, the old one fills the high byte and the new one the
            // low byte. For example, 18 and 52 give 18 * 256 + 52 = 4660, which is sent as "4660".
            val msg = gson.toJson(UdpDownDTO(configId, "1007",
                hashMapOf("change-location" to (address1 * 256 + address2).toString()))
            )
            sendToService("udp_normal", msg)
        } else {
            val token = SPUtils.getInstance().getString("user_token")
            // call stays null when no token is stored.
            val call = token?.let {
                RetrofitUtils.debugApi.uploadHostCmd(it, HostCmd("SH-COMPANY", home.deviceSn,
                    hashMapOf("change-location" to (address1 * 256 + address2).toString())))
            }
            enqueueCall(call, "change")
        }
    }

    /**
     * Uses the same two routes as sureConfig with the "location" key; the locate button passes
     * "open".
     */
    fun hostLocation(state: String) {
        if (isIntra) {
            configId = UUID.randomUUID().toString()
            val msg = gson.toJson(UdpDownDTO(configId, "1007", hashMapOf("location" to state)))
            sendToService("udp_normal", msg)
        } else {
            val token = SPUtils.getInstance().getString("user_token")
            val call = token?.let {
                RetrofitUtils.debugApi.uploadHostCmd(it, HostCmd("SH-COMPANY", home.deviceSn,
                    hashMapOf("location" to state)))
            }
            enqueueCall(call, "location")
        }
    }

    override fun showInitData() {
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.selectOld).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.selectNew).setOnClickListener(listener)
        findViewById<Button>(R.id.location).setOnClickListener(listener)
        findViewById<Button>(R.id.confirmSure).setOnClickListener(listener)
    }
}
