/*
 * Edits one gateway passed in as a GatewayItem parcel: the screen shows its name, room, address
 * and channel, and each edit changes the in-memory gateway and resends the whole object under the
 * tag "update". setLayout must run first, because it loads the home, the gateway and the DAOs that
 * later callbacks dereference. Every network call goes through enqueueCall with a string tag, and
 * onApiResponseSuccess branches on that tag; "delete" and "clear" close the screen. The "backData"
 * row sends a control command, and a "ZigeeBack" message from the service is then posted to the
 * server under the tag "back".
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.PanelEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.GatewayBack
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class GatewaySetActivity : BaseActivity() {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * know whether a name or a room came back.
     */
    val getDeviceName = 1
    val getDeviceRoom = 3

    /**
     * Each edit changes this object in place, so updateGateway, the "recover" call and
     * deviceControl always use the latest values.
     */
    private lateinit var gateway: GatewayItem

    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var home: HomeBean
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var panelEntityDao: PanelEntityDao


    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_set)

        setNavTitle("网关设置", true)

        // Requires "home_info" in preferences; the !! throws if it is missing, and home.homeId is
        // needed later when clearing local data.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        // The caller must put a GatewayItem under "extra", otherwise the activity crashes here.
        gateway = intent.getParcelableExtra<GatewayItem>("extra")!!

        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        panelEntityDao = DbManager.getDaoSession(this).panelEntityDao

        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        LogUtils.error(mTAG, "$type - $response")

        // Only "ZigeeBack" messages are forwarded: the raw response string and this gateway's id
        // are posted to addGatewayBack, and the reply is toasted under the tag "back".
        if ("ZigeeBack" == type) {
            enqueueCall(
                RetrofitUtils.homeApi.addGatewayBack(
                    SPUtils.getInstance().getString("user_token")!!,
                    GatewayBack(gateway.id!!, response)
                ), "back"
            )
        }

    }

    /**
     * Builds a DeviceControl aimed at this gateway's addr and channel, with the function code fn
     * and value fv; for example, the backData row passes fn 0x03 and fv 0. Unlike setLayout, it
     * returns quietly if home_info is absent.
     */
    fun deviceControl(fn: Int, fv: Int) {
        var homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo == null) {
            return
        }
        val deviceControl = DeviceControl(
            "SH-COMPANY",
            homeInfo.deviceSn,
            81,
            0,
            fn,
            fv,
            gateway.addr,
            gateway.channel,
            0
        )
        var call = RetrofitUtils.deviceApi.deviceControl(
            SPUtils.getInstance().getString("user_token")!!, deviceControl
        )
        enqueueCall(call, "control")
    }

    override fun onApiResponseSuccess(
        tag: String?,
        data: JsonElement?,
        code: Int,
        msg: String?
    ) {
        // Tags not listed here, including any unknown one, are ignored; no branch dismisses a
        // loading indicator on success.
        when (tag) {
            "delete" -> {
                toast(msg)
                finish()
            }
            "update", "back","recover", "control" -> {
                toast(msg)
            }
            "clear" -> {
                // Removes the locally stored devices and panels for this home and gateway, then
                // closes the screen.
                HomeDbUtils.clearGatewayData(
                    deviceEntityDao,
                    panelEntityDao,
                    home.homeId,
                    gateway.id!!
                )
                toast(msg)
                finish()
            }
        }
    }

    fun deleteDevice() {
        ConfirmDialog(this, "是否删除该网关？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    var call = RetrofitUtils.homeApi.deleteGateway(
                        SPUtils.getInstance().getString("user_token")!!, gateway.id!!
                    )
                    enqueueCall(call, "delete")
                }
            }
        }).show()
    }


    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<Button>(R.id.deviceDelete).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.backData).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.recover).setOnClickListener(listener)
    }

    override fun showInitData() {
        findViewById<TextViewPlus>(R.id.deviceName).setText(gateway.gatewayName)
        findViewById<TextViewPlus>(R.id.deviceRoom).setText(gateway.roomName)
        // Address and channel are shown as uppercase hex; for example, addr 26 is displayed as
        // "1A".
        findViewById<TextViewPlus>(R.id.deviceAdr).setText(Integer.toHexString(gateway.addr).toUpperCase())
        findViewById<TextViewPlus>(R.id.deviceChannel).setText(Integer.toHexString(gateway.channel).toUpperCase())
    }

    fun updateGateway() {
        val call =
            RetrofitUtils.homeApi.addGateway(
                SPUtils.getInstance().getString("user_token")!!,
                gateway
            )
        enqueueCall(call, "update")
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // On failure the loading indicator is only hidden; edits already written into gateway and
        // the views are kept, so the screen can show values the server did not accept.
        dismissLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            // A null "result" extra is ignored; otherwise the name is shown, stored on gateway and
            // saved at once.
            if (getDeviceName == requestCode) {
                var result = data?.getStringExtra("result")
                if (result != null) {
                    findViewById<TextViewPlus>(R.id.deviceName).setText(result)
                    gateway.gatewayName = result
                    updateGateway()
                }
            } else if (getDeviceRoom == requestCode) {
                // The room id comes back as a long "result" extra, defaulting to 0; if the DAO
                // finds no matching room, nothing changes and no request is sent.
                data?.run {
                    val entity = HomeDbUtils.getRoomByRoomId(
                        roomEntityDao,
                        getLongExtra("result", 0)
                    )
                    entity?.let {
                        findViewById<TextViewPlus>(R.id.deviceRoom).setText(entity.getName())
                        gateway.roomId = entity.roomId
                        gateway.roomName = entity.name
                        updateGateway()
                    }
                }
            }
        }
        // The superclass still receives every result, including codes this screen handles itself.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Branches compare the clicked view's id with ids looked up again through findViewById; each
     * branch either opens an editor or picker, or sends one request.
     */
    private val listener = View.OnClickListener { v ->
        when (v.id) {
            findViewById<RelativeLayout>(R.id.updateName).id -> {
                var intent = Intent(this, InputEditActivity::class.java)
                intent.putExtra(
                    "extra",
                    InputExtra("网关名称", "请输入网关名称", value = gateway.gatewayName)
                )
                startActivityForResult(
                    intent,
                    getDeviceName
                )
            }
            findViewById<Button>(R.id.deviceDelete).id -> {
                deleteDevice()
            }
            findViewById<RelativeLayout>(R.id.updateAdr).id -> {
                // The picked number becomes gateway.addr, and the dialog's hex string is shown as
                // is before the update is sent.
                HexInputDialog(this, "设备地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.deviceAdr).setText(hex)
                        gateway.addr = number
                        updateGateway()
                    }
                }).show()
            }
            findViewById<RelativeLayout>(R.id.updateChannel).id -> {
                // Same flow as the address row, but the picked value goes into gateway.channel.
                HexInputDialog(this, "设备通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.deviceChannel).setText(hex)
                        gateway.channel = number
                        updateGateway()
                    }
                }).show()
            }
            findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                startActivityForResult(
                    Intent(this, SelectRoomActivity::class.java),
                    getDeviceRoom
                )
            }
            findViewById<RelativeLayout>(R.id.backData).id -> {
                deviceControl(0x03, 0)
            }

            // Sends the whole current gateway to addGatewayRecover; the reply is only toasted
            // under the tag "recover".
            findViewById<RelativeLayout>(R.id.recover).id -> {
                var call = RetrofitUtils.homeApi.addGatewayRecover(
                    SPUtils.getInstance().getString("user_token")!!,
                    gateway
                )
                enqueueCall(call, "recover")
            }
        }
    }
}
