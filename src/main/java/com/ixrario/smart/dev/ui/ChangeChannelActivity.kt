/*
 * Lets the user set a brand, a device address and a device channel, then sends one control command
 * built from them over either the local network or the remote API. The brand comes back from
 * ProductTypeActivity through onActivityResult. ChangeChannelListener writes the address and
 * channel into device and calls deviceControl on confirm. The route depends on isIntra, which
 * serviceResponse updates whenever the service reports its network type, and each route reports
 * its outcome as a toast.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.RelativeLayout
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl2
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.TextViewPlus

class ChangeChannelActivity : BaseActivity() {
    private val listener = ChangeChannelListener(this)
    /**
     * Holds the values that are actually sent; the text views only mirror them, so both must be
     * updated together.
     */
    var device: DeviceEntity = DeviceEntity()
    private var home: HomeBean? = null

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_change_channel)
        setNavTitle("设置窗帘通道", true)
        // Requires home info already stored under home_info; the !! throws if it is absent.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        startKeepService()
    }

    /**
     * Service replies other than net_type or udp_control2 are ignored; a net_type of exactly
     * "intranet" selects the local route, and any other value selects the remote one.
     */
    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "net_type" -> {
                isIntra = "intranet" == response
            }
            "udp_control2" -> {
                toast(if ("true" == response) "内网下发成功" else "内网下发失败")
            }
        }
    }

    /**
     * Checks the displayed fields in the order brand, address, channel and stops at the first
     * empty one with its own toast, so nothing is sent unless all three have been set.
     */
    fun deviceControl() {
        val brand = findViewById<TextViewPlus>(R.id.brandId)
        if (TextUtils.isEmpty(brand.text)) {
            toast("请设置品牌ID")
            return
        }
        val devAdr = findViewById<TextViewPlus>(R.id.deviceAdr)
        if (TextUtils.isEmpty(devAdr.text)) {
            toast("请设置设备地址")
            return
        }
        val devCh = findViewById<TextViewPlus>(R.id.deviceChannel)
        if (TextUtils.isEmpty(devCh.text)) {
            toast("请设置设备通道")
            return
        }
        if (isIntra) {
            // Local network: hand the command to the keep-alive service
            val data = gson.toJson(
                arrayListOf(
                    ParamValue(
                        99, device!!.brand,
                        device!!.addr, device!!.channel
                    )
                )
            )
            sendToService("udp_control2", data)
        } else {
            // Home info is read again at send time; if it is missing, the remote command is
            // skipped without any message.
            val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
            if (null != home) {
                val api = RetrofitUtils.deviceApi
                val token: String = SPUtils.getInstance().getString("user_token")!!
                val call = api.deviceControl2(
                    token,
                    DeviceControl2(
                        "SH-COMPANY",
                        home.deviceSn,
                        99,
                        device!!.brand,
                        device!!.addr,
                        device!!.channel
                    )
                )
                // The control tag routes the API reply to onApiResponseSuccess, which shows the
                // server's message.
                enqueueCall(call, "control")
            }
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "control" -> {
                toast(msg)
            }
        }
    }

    override fun showInitData() {
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.updateBrand).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
        findViewById<Button>(R.id.confirm).setOnClickListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 matches the one ChangeChannelListener uses to open ProductTypeActivity;
        // a cancelled pick or a missing result leaves the brand unchanged.
        if (resultCode == RESULT_OK && requestCode == 100 && null != data) {
            val result = data.getParcelableExtra<ProductInfo>("result")
            if (null != result) {
                device!!.brand = result.productSt
                val brand = findViewById<TextViewPlus>(R.id.brandId)
                brand.text = result.productSt.toString()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
