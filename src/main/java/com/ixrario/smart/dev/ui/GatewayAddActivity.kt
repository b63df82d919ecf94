/*
 * Handles a form that registers a gateway with the server. The user types a name, picks a room in
 * SelectRoomActivity, and sets the address and channel through hex input dialogs. The room,
 * address and channel are collected in the device entity. The confirm button checks the name, room
 * and address in that order, then posts a GatewayItem with the "add" tag. It builds that item from
 * the stored home, the entity and the name field. When the call succeeds, the server's message is
 * shown and the screen closes.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.TextViewPlus

class GatewayAddActivity : BaseActivity() {
    private lateinit var home:HomeBean
    private lateinit var roomEntityDao:RoomEntityDao
    /**
     * Working entity that holds the chosen room, address and channel for the request; it is not
     * saved to the local database here.
     */
    var device = DeviceEntity()
    /**
     * Request code for the room picker, matched again in onActivityResult.
     */
    val getDeviceRoom = 1

    /**
     * One click handler is shared by the confirm button and the three setting rows. It looks up
     * the views on every click so it can compare their ids with the clicked one.
     */
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val vId = v.id
            val vId1 = findViewById<TextView>(R.id.navRight)
            val vId2 = findViewById<RelativeLayout>(R.id.updateRoom)
            val vId3 = findViewById<RelativeLayout>(R.id.updateAdr)
            val vId4 = findViewById<RelativeLayout>(R.id.updateChannel)
            when (vId) {
                vId1.id -> {
                    val deviceName = findViewById<EditText>(R.id.deviceName)
                    if(TextUtils.isEmpty(deviceName.text)){
                        toast("请输入网关名称")
                        return
                    }
                    // Required because insertDevice asserts that roomId is non-null; a roomId of 0
                    // is also treated as no room.
                    if(device.roomId==null||device.roomId==0L){
                        toast("请选择所属房间")
                        return
                    }
                    val deviceAdr = findViewById<TextViewPlus>(R.id.deviceAdr)
                    if(TextUtils.isEmpty(deviceAdr.text)){
                        toast("请设置设备地址")
                        return
                    }
                    insertDevice()
                }
                vId2.id -> {//房间
                    val intent = Intent(this@GatewayAddActivity, SelectRoomActivity::class.java)
                    startActivityForResult(intent,getDeviceRoom)
                }
                vId3.id -> {//地址
                     HexInputDialog(this@GatewayAddActivity, "设备地址", object : HexPickListener {
                        override fun onHexPick(number: Int, hex: String?) {
                            findViewById<TextViewPlus>(R.id.deviceAdr).text = hex
                            // The address text shown here is what the confirm check reads, so an
                            // address must be picked. The channel has no such check and is sent as
                            // whatever value the entity holds.
                            device.addr = number
                        }
                    }).show()
                }
                vId4.id -> {//通道
                    HexInputDialog(this@GatewayAddActivity, "设备通道", object : HexPickListener {
                        override fun onHexPick(number: Int, hex: String?) {
                            findViewById<TextViewPlus>(R.id.deviceChannel).text = hex
                            device.channel = number
                        }
                    }).show()
                }
            }
        }

    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_add)
        setNavTitle("添加网关",true)
        setNavRight("确定",listener)
        // Loads the current home saved under "home_info"; its homeId goes into the add request.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        // The room DAO is used only to look up the room returned by the picker.
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
    }

    private fun insertDevice(){
        // Sends the stored user token with the form data; the reply arrives in
        // onApiResponseSuccess under the "add" tag.
        enqueueCall(RetrofitUtils.homeApi.addGateway(SPUtils.getInstance().getString("user_token")!!,
            GatewayItem(null,home.homeId,device.roomId!!,device.roomName,findViewById<EditText>(R.id.deviceName).text.toString(),81,device.addr,device.channel,0)),
            "add")
    }

    override fun addViewListener() {
        // The confirm button already received the listener through setNavRight, so only the three
        // rows are wired here.
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "add"->{
                toast(msg)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getDeviceRoom) {
                if(data!=null){
                    // The picker returns the room id in the "result" extra, and a missing extra
                    // reads as 0. If no local room matches the id, the earlier selection and its
                    // label stay unchanged.
                    val resultId = data.getLongExtra("result", 0)
                    val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, resultId)
                    if(room!=null){
                        findViewById<TextViewPlus>(R.id.deviceRoom).text = room.name
                        device.roomId = room.roomId
                        device.roomName = room.name
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
