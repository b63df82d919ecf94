/*
 * Lets the user build one device record and save it to the local database. The device picks up
 * values from three sibling screens (icon, product, room) and from three hex input dialogs. One
 * click listener serves the confirm button and every picker row. Screen results come back through
 * onActivityResult and fill lateinit fields. The confirm button checks every field in a fixed
 * order, and insertDevice copies the chosen values into the shared DeviceEntity, saves it and
 * closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import kotlinx.android.synthetic.main.activity_device_add.*
import kotlinx.android.synthetic.main.layout_nav.*

class DeviceAddActivity : BaseActivity() {
    // Request codes for startActivityForResult; onActivityResult matches on these same values, so
    // they must stay distinct.
    private val getSceneIcon = 2
    private val getDeviceRoom = 1
    private val getProduct = 3

    // These three stay uninitialized until a picker returns (or, for room, the launch extra
    // supplies it); the confirm handler checks isInitialized before insertDevice reads them.
    private lateinit var iconItem: IconItem
    private lateinit var room: RoomBean
    private lateinit var product: ProductInfo
    // One instance is reused for the whole screen: the hex dialogs write addr, brand and channel
    // into it early, and insertDevice fills in the rest just before saving.
    private var device = DeviceEntity()
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_add)
        setNavTitle("添加设备", true)
        setNavRight("确定", listener)
        // A room passed in by the caller preselects it; without the extra, room stays unset until
        // the room picker returns.
        intent.getParcelableExtra<RoomBean?>("extra")?.let {
            room = it
            deviceRoom.text = it.name
        }
    }

    // Precondition: product, room and iconItem must be initialized, or reading them throws; only
    // the validated confirm path calls this.
    private fun insertDevice() {
       val manager = DbManager.getDaoSession(this)
        val dao = manager.deviceEntityDao
        device.name = deviceName.text.toString()
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt
        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId
        device.si = IncreaseId.getNextSi()
        // The screen finishes only after the save call returns, so a failing save leaves the user
        // on this screen.
        dao.saveInTx(device)
        toast("添加成功")
        finish()
    }

    override fun addViewListener() {
        deviceIcon.setOnClickListener(listener)
        updateModel.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        updateBrand.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
        updateAdr.setOnClickListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancelled picker, leaves all current
        // selections unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == getSceneIcon && data != null) {
                data.getParcelableExtra<IconItem>("result")?.let {
                    iconItem = it
                    // Hides the placeholder so the loaded icon image shows in its place.
                    selectIcon.visibility = View.GONE
                    Glide.with(this).load(it.imageUrl)
                        .apply(GlideUtils.loadDeviceOffOptions())
                        .into(deviceIcon)
                }
            } else if (requestCode == getDeviceRoom) {
                if (data != null) {
                    // The room picker returns the roomId, so the room is looked up locally.
                    HomeDbUtils.getRoomByRoomId(DbManager.getDaoSession(this).roomEntityDao, data.getLongExtra("result", 0))?.let { RoomBean(it) }?.let {
                        room = it
                        deviceRoom.text = it.name
                    }
                }
            } else if (requestCode == getProduct) {
                if (data != null) {
                    data.getParcelableExtra<ProductInfo?>("result")?.let {
                        product = it
                        // Shows brand and type joined by a middle dot, e.g. brand "A" and type
                        // "Lamp" give "A·Lamp".
                        deviceModel.text = it.productBrand + "·" + it.typeName
                    }
                }
            }
        }
        // The superclass gets every result, including ones this screen did not handle.
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Dispatches on the clicked view's id; setNavRight and addViewListener both register this same
    // instance.
    private val listener = View.OnClickListener {
        when {
            it.id == navRight.id -> {
                // Checks run in this order and stop at the first failure with a toast. The three
                // hex text fields are only filled by the dialogs below, which set the matching
                // device field at the same time.
                if (TextUtils.isEmpty(deviceName.text)) {
                    toast("请输入设备名称")
                    return@OnClickListener
                } else if (::product.isInitialized.not()) {
                    toast("请选择产品类型")
                    return@OnClickListener
                } else if (::room.isInitialized.not()) {
                    toast("请选择所属房间")
                    return@OnClickListener
                } else if (::iconItem.isInitialized.not()) {
                    toast("请选择设备图标")
                    return@OnClickListener
                } else if (TextUtils.isEmpty(brandId.text)) {
                    toast("请设置品牌ID")
                    return@OnClickListener
                } else if (TextUtils.isEmpty(deviceAdr.text)) {
                    toast("请设置设备地址")
                    return@OnClickListener
                } else if (TextUtils.isEmpty(deviceChannel.text)) {
                    toast("请设置设备通道")
                    return@OnClickListener
                }
                insertDevice()
            }
            it.id == deviceIcon.id -> {
                // The "device" extra is passed to the icon screen, and the result comes back under
                // getSceneIcon.
                startActivityForResult(
                    Intent(
                        this@DeviceAddActivity,
                        DeviceIconsActivity::class.java
                    ).putExtra("extra", "device"), getSceneIcon
                )
            }
            it.id == updateModel.id -> {
                //选择型号
                startActivityForResult(
                    Intent(this@DeviceAddActivity, SelectProductActivity::class.java),
                    getProduct
                )
            }
            it.id == updateRoom.id -> {
                //选择房间
                startActivityForResult(
                    Intent(this@DeviceAddActivity, SelectRoomActivity::class.java),
                    getDeviceRoom
                )
            }
            it.id == updateAdr.id -> {
                // The dialog returns both the numeric value and its hex text; the text is shown on
                // screen and the number is stored on the device. Brand and channel follow the same
                // pattern.
                HexInputDialog(this@DeviceAddActivity, "地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceAdr.text = hex
                        device.addr = number
                    }
                }).show()
            }
            it.id == updateBrand.id -> {
                HexInputDialog(this@DeviceAddActivity, "品牌ID", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        brandId.text = hex
                        device.brand = number
                    }
                }).show()
            }
            it.id == updateChannel.id -> {
                HexInputDialog(this@DeviceAddActivity, "通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceChannel.text = hex
                        device.channel = number
                    }
                }).show()
            }
        }
    }
}
