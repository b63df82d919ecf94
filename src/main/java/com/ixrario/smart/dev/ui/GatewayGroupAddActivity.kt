/*
 * Builds a DeviceEntity step by step from the user's picks and saves it as a group under the
 * gateway passed in. The room and the icon come back from child screens through onActivityResult.
 * The model and the channel come from dialogs. product, room and iconItem stay uninitialised until
 * they are picked. Confirming checks each pick in order with isInitialized and writes the record
 * only when all are present. Saving stamps "device_change" and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.ui.widget.NumberInputDialog
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils

/**
 * Adds a group device (type 6) under one gateway, as opened from GatewayConfigActivity's group
 * tab. Its members are picked later in GatewayGroupSetActivity.
 */
class GatewayGroupAddActivity : BaseActivity() {
    /**
     * These request codes let onActivityResult tell the room pick and the icon pick apart.
     */
    private val getDeviceRoom = 1
    private val getDeviceIcon = 2
    lateinit var gateway: GatewayItem
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * One entity lives for the whole screen. The channel is written into it as soon as it is
     * picked, and every other field is written only in insertDevice.
     */
    private val device = DeviceEntity()
    private lateinit var product: ProductInfo
    private lateinit var iconItem: IconItem
    private lateinit var room: RoomEntity

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_group_add)
        // Requires the GatewayItem under "extra", as GatewayDeviceAddActivity does.
        gateway = intent.getParcelableExtra("extra")!!
        // The DAO turns the room id that SelectRoomActivity returns back into a RoomEntity.
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        setNavTitle("添加分组", true)
        // A single listener serves the confirm button and the four picker rows, and it branches on
        // the id of the view that was tapped.
        setNavRight("确定", listener)
    }

    override fun addViewListener() {
        findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            R.id.deviceIcon -> startActivityForResult(
                Intent(this, DeviceIconsActivity::class.java).putExtra("extra", "device"), getDeviceIcon
            )
            R.id.updateRoom -> startActivityForResult(Intent(this, SelectRoomActivity::class.java), getDeviceRoom)
            R.id.updateModel -> MenuListDialog<String>(this)
                .setMenuItems(arrayListOf("调光灯", "色温灯", "RGBW"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                    override fun menuItemClicked(value: String, position: Int) {
                        findViewById<TextViewPlus>(R.id.deviceModel).text = value
                        // The same order as ConfigData.daliProductList, which GatewayGroupSetActivity
                        // maps back from st.
                        product = ConfigData.daliProductList[position]
                    }
                }).show()
            // Only the decimal number from the dialog is used; the hex string is ignored.
            R.id.updateChannel -> NumberInputDialog(this, "设备通道", object : HexPickListener {
                override fun onHexPick(number: Int, hex: String?) {
                    findViewById<TextViewPlus>(R.id.deviceChannel).text = number.toString()
                    // Picking the channel again overwrites both the label and device.channel.
                    device.channel = number
                }
            }).show()
            R.id.navRight -> {
                CommonUtils.hideSoftInput(this, currentFocus)
                // The checks run in order and stop at the first one that fails, so only one toast
                // shows. For example, with no name and no room picked, only "请输入设备名称" appears.
                when {
                    TextUtils.isEmpty(findViewById<EditText>(R.id.deviceName).text) -> toast("请输入设备名称")
                    !::product.isInitialized -> toast("请选择产品类型")
                    !::room.isInitialized -> toast("请选择所属房间")
                    !::iconItem.isInitialized -> toast("请选择设备图标")
                    // The channel is checked through its label text, which the channel dialog
                    // fills.
                    TextUtils.isEmpty(findViewById<TextView>(R.id.deviceChannel).text) -> toast("请设置设备通道")
                    else -> insertDevice()
                }
            }
        }
    }

    private fun insertDevice() {
        // The name is saved exactly as typed, without trimming.
        device.name = findViewById<EditText>(R.id.deviceName).text.toString()
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt
        // room.homeId sets the group's homeId, so the group belongs to the home of the room that
        // was picked.
        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId
        // A new si is drawn only here, at save time, so leaving the screen without confirming
        // draws none.
        device.si = IncreaseId.getNextSi()
        device.type = 6
        device.brand = 16
        // The group is tied to the gateway through both its id and its addr, copied from the
        // GatewayItem passed in.
        device.gatewayId = gateway.id
        device.addr = gateway.addr
        // A new group has no members yet: an empty JSON set of channels.
        device.configJson = "[]"
        // saveInTx saves the entity inside a single transaction.
        DbManager.getDaoSession(this).deviceEntityDao.saveInTx(device)
        toast("添加成功")
        // The current time is written under "device_change", so a reader comparing it with an
        // earlier stamp sees that it is newer.
        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
        // No result is set before finishing, so the screen that opened this one gets the default
        // RESULT_CANCELED.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or empty result is ignored, and any earlier pick is kept.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == getDeviceIcon) {
                data.getParcelableExtra<IconItem>("result")?.let { item ->
                    iconItem = item
                    val name = findViewById<EditText>(R.id.deviceName)
                    // The icon's name fills the name field only when the field is empty, so a name
                    // the user typed is kept.
                    if (TextUtils.isEmpty(name.text)) name.setText(item.name)
                    findViewById<TextViewPlus>(R.id.selectIcon).visibility = View.GONE
                    Glide.with(this).load(item.imageUrl).apply(GlideUtils.loadDeviceOffOptions())
                        .into(findViewById<ImageView>(R.id.deviceIcon))
                }
            } else if (requestCode == getDeviceRoom) {
                // A missing extra gives room id 0. A lookup that returns null leaves room unset,
                // so confirming still asks for a room.
                HomeDbUtils.getRoomByRoomId(roomEntityDao, data.getLongExtra("result", 0))?.let {
                    room = it
                    findViewById<TextViewPlus>(R.id.deviceRoom).text = it.name
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
