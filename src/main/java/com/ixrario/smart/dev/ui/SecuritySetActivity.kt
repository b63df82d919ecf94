/*
 * Edits one security sensor record that arrives as a Parcelable SecurityItem under "extra", shows
 * its fields, and sends the edited record through homeApi.addSecurity. setLayout reads the item
 * and fills every view, and addViewListener routes all editable rows to one shared click listener.
 * Hex and menu dialogs change the shared security object in place right away, while name, icon and
 * room come back through onActivityResult keyed by the request-code fields. Nothing reaches the
 * server until the nav right button is tapped, and the "set" success response toasts the message
 * and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_security_set.*
import kotlinx.android.synthetic.main.layout_nav.*

class SecuritySetActivity : BaseActivity() {

    // Each list is indexed by the integer code stored in security, so a code is the label's
    // position: areaType 2 shows the third entry. Reordering an entry changes what every stored
    // code means.
    private val areaTypes = arrayListOf("红外探测", "燃气", "烟感", "紧急按钮", "门磁")
    private val stateTypes = arrayListOf("常闭", "常开")
    // Position 1 is the only alarm type that shows the delay row, both at load and after a menu
    // pick.
    private val alarmTypes = arrayListOf("瞬时", "延时", "24小时防区")

    private lateinit var roomEntityDao: RoomEntityDao

    lateinit var security: SecurityItem

    // Request codes for onActivityResult; each launched screen must use a distinct value so its
    // result lands in the right branch.
    val getDeviceName = 0x01
    val getSceneIcon = 0x03
    val getDeviceRoom = 0x04

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_security_set)
        setNavTitle("设备设置", true)
        setNavRight("保存", listener)

        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao

        // The "!!" throws when the launching intent carries no SecurityItem, so this screen can
        // only be opened with one.
        security = intent.getParcelableExtra<SecurityItem>("extra")!!
        deviceName.text = security.modelName

        Glide.with(this).load(security.imageIcon)
                .apply(GlideUtils.loadDeviceOffOptions())
                .into(deviceIcon)

        deviceRoom.text = security.roomName

        // Address and channel are kept as Ints and shown as hex text; the hex dialogs later update
        // both forms together.
        deviceAdr.text = RgbUtils.colorToHex(security.address)

        deviceChannel.text = RgbUtils.colorToHex(security.channel)

        // The stored codes must fit their lists (stateType 0 to 1, areaType 0 to 4, alarmType 0 to
        // 2), or the lookup throws IndexOutOfBoundsException.
        stateType.text = stateTypes[security.stateType]

        areaType.text = areaTypes[security.areaType]

        alarmType.text = alarmTypes[security.alarmType]
        // The delay row is only hidden for other alarm types; delayTime stays in the item and is
        // still sent.
        setDelay.visibility = if (security.alarmType == 1) View.VISIBLE else View.GONE
        delayTime.text = CommonUtils.getTimeDesc(security.delayTime)

    }


    // navRight gets the same listener through setNavRight in setLayout, so every tap is dispatched
    // by view id in one place.
    override fun addViewListener() {
        updateName.setOnClickListener(this.listener)
        updateIcon.setOnClickListener(this.listener)
        updateRoom.setOnClickListener(this.listener)
        updateChannel.setOnClickListener(this.listener)
        updateAdr.setOnClickListener(this.listener)
        setAreaType.setOnClickListener(this.listener)
        setStateType.setOnClickListener(this.listener)
        setAlarmType.setOnClickListener(this.listener)
        setDelay.setOnClickListener(this.listener)
    }

    // Only the "set" tag is handled and any other tag is ignored; the server message is shown and
    // the screen finishes without setting a result.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "set" -> {
                toast(msg)
                finish()
            }
        }
    }


    private val listener = View.OnClickListener {

        when (it.id) {

            // Sends the whole locally edited item with the saved token; the "!!" throws if no
            // "user_token" is stored.
            navRight.id -> {
                val apiService = RetrofitUtils.homeApi
                val token = SPUtils.getInstance().getString("user_token")!!
                val call = apiService.addSecurity(token, security)
                enqueueCall(call, "set")
            }
            updateName.id -> {
                val intent = Intent(this@SecuritySetActivity, InputEditActivity::class.java)
                intent.putExtra("extra", InputExtra("设备名称", "请输入设备名称", security.modelName))
                // The edited name comes back in onActivityResult as the "result" string extra.
                startActivityForResult(intent, getDeviceName)
            }

            updateIcon.id -> {
                // The icon screen returns an IconItem whose two image URLs both replace the item's
                // icons.
                startActivityForResult(Intent(this@SecuritySetActivity, DeviceIconsActivity::class.java)
                        .putExtra("extra", "device"), getSceneIcon)
            }

            updateRoom.id -> {
                startActivityForResult(Intent(this@SecuritySetActivity, SelectRoomActivity::class.java), getDeviceRoom)
            }

            updateAdr.id -> {

                // The dialog returns the parsed number and its hex text; storing both keeps the
                // view and the saved value in step.
                HexInputDialog(this, "设备地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceAdr.text = hex
                        security.address = number
                    }
                }).show()
            }
            updateChannel.id -> {
                HexInputDialog(this, "设备通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceChannel.text = hex
                        security.channel = number
                    }
                }).show()
            }

            setAreaType.id -> {

                // The clicked position becomes the stored code, matching the index lookup in
                // setLayout.
                MenuListDialog<String>(this)
                        .setMenuItems(areaTypes, object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                areaType.text = value
                                security.areaType = position
                            }
                        }).show()
            }
            setStateType.id -> {
                MenuListDialog<String>(this)
                        .setMenuItems(stateTypes, object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                stateType.text = value
                                security.stateType = position
                            }
                        }).show()
            }

            setAlarmType.id -> {
                MenuListDialog<String>(this)
                        .setMenuItems(alarmTypes, object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                alarmType.text = value
                                security.alarmType = position
                                // Picking "延时" (position 1) shows the delay row; any other choice
                                // hides it but keeps the previous delayTime.
                                setDelay.visibility = if (position == 1) View.VISIBLE else View.GONE
                            }
                        }).show()
            }

            setDelay.id -> {
                DelaySetDialog(this@SecuritySetActivity, object : DelaySetListener {
                    override fun onDelaySet(second: Long, display: String) {
                        // The dialog reports seconds as a Long, which is stored as an Int in the
                        // item.
                        security.delayTime = second.toInt()
                        delayTime.text = display
                    }
                }).show()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled screens are ignored, and null data or a missing extra leaves the item
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getDeviceName) {
                if (data != null) {
                    val deviceName = data.getStringExtra("result")
                    if (deviceName != null) {
                        security.modelName = deviceName
                        this.deviceName.text = deviceName
                    }
                }
            } else if (requestCode == getSceneIcon) {

                if (data != null) {
                    val iconItem = data.getParcelableExtra<IconItem>("result")
                    if (iconItem != null) {

                        security.imageIcon = iconItem.imageUrl
                        // Both URLs are saved for sending, but only the first is loaded into the
                        // icon view.
                        security.imageIcon2 = iconItem.imageUrl2


                        Glide.with(this).load(iconItem.imageUrl)
                                .apply(GlideUtils.loadDeviceOffOptions())
                                .into(deviceIcon)

                    }
                }

            } else if (requestCode == getDeviceRoom) {
                if (data != null) {
                    // A missing extra gives room id 0; when the database lookup finds no room, the
                    // item and view stay as they were.
                    val roomId = data.getLongExtra("result", 0)
                    val roomEntity = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)

                    if (roomEntity != null) {
                        security.roomId = roomEntity.roomId
                        security.roomName = roomEntity.name
                        deviceRoom.text = roomEntity.name
                    }

                }
            }
        }
        // The base class is called for every request code, whether or not one of these branches
        // handled it.
        super.onActivityResult(requestCode, resultCode, data)
    }


}
