/*
 * Android screen that collects a name, product, room, icon and port for a new device and saves it
 * as a DeviceEntity. Product, room and icon come back from three picker activities through
 * onActivityResult, which fills the matching lateinit field. The port comes from an in-place menu
 * and is written into d485Config. One shared click listener both opens the pickers and, from the
 * nav-right button, checks every selection before insertDevice saves the record and closes the
 * screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.D485Config
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.elvarel.frame.ui.widget.MenuListDialog

import kotlinx.android.synthetic.main.activity_device_232_add.*
import kotlinx.android.synthetic.main.layout_nav.*

class Device232AddActivity : BaseActivity() {

    // Request codes for the picker activities; onActivityResult dispatches on them, so the three
    // values must stay distinct.
    internal val getSceneIcon = 2

    internal val getDeviceRoom = 1

    internal val getProduct = 3

    private lateinit var roomEntityDao: RoomEntityDao

    // Filled field by field only at save time; the screen finishes right after saving, so the
    // instance is written once.
    private var device = DeviceEntity()

    internal lateinit var iconItem: IconItem

    internal lateinit var room: RoomEntity

    internal lateinit var product: ProductInfo

    // Only its port is set on this screen; the whole object is serialized into the device's
    // configJson at save.
    internal var d485Config = D485Config()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_232_add)
        setNavTitle("添加设备", true)
        setNavRight("确定", listener)
        val daoSession = DbManager.getDaoSession(this)
        roomEntityDao = daoSession.roomEntityDao
    }

    // Reads product, room and iconItem without checking them, so calling it before all three are
    // set throws; the listener checks them first.
    internal fun insertDevice() {
        val daoSession = DbManager.getDaoSession(this)
        val deviceEntityDao = daoSession.deviceEntityDao
        device.name = deviceName.text.toString()
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt
        // Room, room name and home all come from the selected RoomEntity, so the device is filed
        // under that room's home.
        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId
        device.si = IncreaseId.getNextSi()
        device.type = 3
        // The config is stored as a JSON string, so the port chosen in the menu is saved inside
        // configJson.
        device.configJson = gson.toJson(d485Config)
        deviceEntityDao.saveInTx(device)
        toast("添加成功")
        finish()
    }

    private val listener = View.OnClickListener { v ->
        when (v.id) {
            navRight.id -> {
                // Checks run in order and stop at the first missing input with a toast; nothing is
                // saved until all pass.
                if (TextUtils.isEmpty(deviceName.text)) {
                    toast("请输入设备名称")
                    return@OnClickListener
                }
                if (!this::product.isInitialized) {
                    toast("请选择产品类型")
                    return@OnClickListener
                }
                if (!this::room.isInitialized) {
                    toast("请选择所属房间")
                    return@OnClickListener
                }
                if (!this::iconItem.isInitialized) {
                    toast("请选择设备图标")
                    return@OnClickListener
                }
                // The port is only verified through the label text, which is set only by the port
                // menu alongside d485Config.port.
                if (TextUtils.isEmpty(portNo.text)) {
                    toast("请选择端口号")
                    return@OnClickListener
                }
                insertDevice()
            }
            deviceIcon.id -> startActivityForResult(Intent(this@Device232AddActivity, DeviceIconsActivity::class.java).putExtra("extra", "device"), getSceneIcon)
            updateModel.id -> startActivityForResult(Intent(this@Device232AddActivity, SelectProductActivity::class.java), getProduct)
            updateRoom.id -> startActivityForResult(Intent(this@Device232AddActivity, SelectRoomActivity::class.java), getDeviceRoom)
            updatePort.id -> {
                // The callback gives a 0-based position, so choosing the second item "2" gives
                // position 1 and stores port 2.
                MenuListDialog<String>(this)
                        .setMenuItems(arrayListOf("1", "2")) { value, position ->
                            portNo.text = value
                            // ports are numbered from 1
                            d485Config.port = position + 1
                        }
                        .show()
            }
        }
    }

    // navRight is wired to the same listener through setNavRight in setLayout; these four views
    // route their clicks here.
    override fun addViewListener() {
        deviceIcon.setOnClickListener(listener)
        updateModel.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        updatePort.setOnClickListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, so an earlier selection stays in place.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                getSceneIcon -> {
                    if (data != null) {
                        val iconItem: IconItem? = data.getParcelableExtra("result")
                        if (iconItem != null) {
                            this.iconItem = iconItem
                            // Choosing an icon overwrites whatever name the user had already typed
                            // with the icon's name.
                            deviceName.setText(iconItem.name)
                            selectIcon.visibility = View.GONE
                            Glide.with(this)
                                    .load(iconItem.imageUrl)
                                    .apply(GlideUtils.loadDeviceOffOptions())
                                    .into(deviceIcon)
                        }
                    }
                }
                getDeviceRoom -> {
                    if (data != null) {
                        // A missing extra yields 0; if no room matches, the lookup returns null
                        // and the previous room is kept.
                        val roomId = data.getLongExtra("result", 0L)
                        val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                        if (room != null) {
                            deviceRoom.text = room.name
                            this.room = room
                        }
                    }
                }
                getProduct -> {
                    if (data != null) {
                        val productInfo: ProductInfo? = data.getParcelableExtra("result")
                        if (productInfo != null) {
                            this.product = productInfo
                            // The label joins brand and type name with a middle dot, for example
                            // brand "A" and type "B" show "A·B".
                            deviceModel.text = productInfo.productBrand + "·" + productInfo.typeName
                        }
                    }
                }
            }
        }
        // Called for every result, including codes this screen does not handle.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
