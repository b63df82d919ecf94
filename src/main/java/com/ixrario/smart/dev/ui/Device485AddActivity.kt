/*
 * Collects the settings for a new 485 device on one screen and saves them as a DeviceEntity. Icon,
 * product and room come back from child activities started for a result and land in the lateinit
 * fields. Port, address and channel come from in-place dialogs and are written into d485Config.
 * The confirm button checks every choice in a fixed order, and only after every check passes does
 * insertDevice build and save the record and close the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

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
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

/**
 * @Description: 添加485设备
 */
class Device485AddActivity : BaseActivity() {
    /**
     * Room DAO opened in setLayout and used in onActivityResult to turn a returned room id into a
     * RoomEntity.
     */
    private lateinit var roomEntityDao: RoomEntityDao;

    /**
     * Set only when a child screen returns a result, so it can be uninitialized; the confirm
     * handler checks isInitialized before insertDevice reads it.
     */
    private lateinit var iconItem: IconItem
    private lateinit var product: ProductInfo

    /**
     * Request codes that tell onActivityResult which child screen returned; they must stay
     * distinct.
     */
    val getSceneIcon = 2
    val getDeviceRoom = 1
    val getProduct = 3
    /**
     * One entity per activity instance, filled field by field in insertDevice just before saving.
     */
    private val device = DeviceEntity()
    /**
     * Filled by the port menu and the address and channel dialogs, then serialized to JSON into
     * the device's configJson.
     */
    private var d485Config = D485Config()
    private lateinit var room: RoomEntity

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_485_add)
        setNavTitle("添加设备", true)
        setNavRight("确定", listener)
        val daoSession = DbManager.getDaoSession(this)
        roomEntityDao = daoSession.roomEntityDao
    }

    /**
     * Precondition: iconItem, product and room must be set, or reading them throws
     * UninitializedPropertyAccessException, which is why it runs only after the confirm checks
     * pass. The local named roomEntityDao holds the device DAO and shadows the field.
     */
    fun insertDevice() {

        val daoSession = DbManager.getDaoSession(this)
        val roomEntityDao = daoSession.deviceEntityDao
        var et: EditText = findViewById(R.id.deviceName)
        device.name = et.text.toString()
        // Both icon URLs are copied from the chosen IconItem.
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt
        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId
        // Takes a fresh si from IncreaseId on every call.
        device.si = IncreaseId.getNextSi()
        // Every device saved from this screen is stored with type 2.
        device.type = 2
        device.configJson = gson.toJson(d485Config)
        // greenDAO's saveInTx writes the entity inside one transaction.
        roomEntityDao.saveInTx(device)
        toast("添加成功")
        finish()
    }

    /**
     * The confirm button's listener is attached in setLayout; these lines wire the icon and the
     * five picker rows to the same shared listener.
     */
    override fun addViewListener() {

        findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updatePort).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled child screen leaves earlier selections
     * untouched; super is called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == getSceneIcon) {
                if (data != null) {
                    val result = data!!.getParcelableExtra<IconItem>("result")
                    if (result != null) {
                        iconItem = result
                        val view: TextView = findViewById(R.id.deviceName)
                        // Choosing an icon also fills the device name with the icon's name and
                        // overwrites any typed text.
                        view.setText(result.name)
                        val textViewPlus: TextViewPlus = findViewById(R.id.selectIcon)
                        textViewPlus.setVisibility(View.GONE)
                        Glide.with(this).load(result.imageUrl)
                            .apply(GlideUtils.loadDeviceOffOptions())
                            .into(findViewById<ImageView>(R.id.deviceIcon));
                    }

                }
            } else if (requestCode == getDeviceRoom) {
                if (data != null) {
                    // A missing extra gives 0; if no room matches, the lookup result is null and
                    // the previous room choice stays.
                    val result = data!!.getLongExtra("result", 0)
                    val roomRoom = HomeDbUtils.getRoomByRoomId(roomEntityDao, result);
                    if (roomRoom != null) {
                        var deviceRoom: TextViewPlus =
                            findViewById<TextViewPlus>(R.id.deviceRoom);
                        deviceRoom.text = roomRoom.name
                        room = roomRoom
                    }

                }
            } else if (requestCode == getProduct) {
                if (data != null) {
                    var result = data!!.getParcelableExtra<ProductInfo>("result")
                    if (result != null) {
                        product = result!!
                        var et: TextViewPlus = findViewById(R.id.deviceModel)
                        // Shown as brand·type, for example brand "A" and typeName "Switch" display
                        // as "A·Switch".
                        et.text = result.productBrand + "·" + result!!.typeName
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Dispatches by comparing the clicked view's id with ids looked up on each click; the when
     * branches are tried in order.
     */
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                findViewById<TextView>(R.id.navRight).id -> {
                    var et: EditText = findViewById(R.id.deviceName)
                    // The checks run in order: name, product, room, icon, port, address, channel.
                    // The first one that fails shows a toast and returns, so insertDevice is
                    // reached only when all three lateinit fields are set.
                    if (TextUtils.isEmpty(et.text)) {
                        toast("请输入设备名称")
                        return
                    }
                    if (!this@Device485AddActivity::product.isInitialized) {
                        toast("请选择产品类型");
                        return
                    }
                    if (!this@Device485AddActivity::room.isInitialized) {
                        toast("请选择所属房间")
                        return
                    }
                    if (!this@Device485AddActivity::iconItem.isInitialized) {
                        toast("请选择设备图标")
                        return
                    }
                    // Port, address and channel are checked through their displayed text. The same
                    // callbacks that set this text also write the matching d485Config field.
                    var portNo: TextViewPlus = findViewById(R.id.portNo)
                    if (TextUtils.isEmpty(portNo.text)) {
                        toast("请选择端口号")
                        return
                    }
                    var adr: TextViewPlus = findViewById(R.id.deviceAdr)
                    if (TextUtils.isEmpty(adr.text)) {
                        toast("请设置设备地址")
                        return
                    }
                    var ch: TextViewPlus = findViewById(R.id.deviceChannel)
                    if (TextUtils.isEmpty(ch.text)) {
                        toast("请设置设备通道")
                        return
                    }

                    insertDevice()
                }
                // The "extra" value tells the icon list which icons to offer, and the result comes
                // back under getSceneIcon.
                findViewById<ImageView>(R.id.deviceIcon).id -> {
                    startActivityForResult(
                        Intent(this@Device485AddActivity, DeviceIconsActivity::class.java)
                            .putExtra("extra", "device"), getSceneIcon
                    )
                }
                findViewById<RelativeLayout>(R.id.updateModel).id -> {
                    startActivityForResult(
                        Intent(this@Device485AddActivity, SelectProductActivity::class.java),
                        getProduct
                    )
                }
                findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                    startActivityForResult(
                        Intent(this@Device485AddActivity, SelectRoomActivity::class.java),
                        getDeviceRoom
                    )
                }
                findViewById<RelativeLayout>(R.id.updateAdr).id -> {
                    // The dialog reports a value both as a decimal and as a hex string; the hex
                    // string is shown and the decimal is stored as the address.
                    HexInputDialog(this@Device485AddActivity, "地址", object : HexPickListener {
                        override fun onHexPick(decimal: Int, hexStr: String?) {
                            var adr: TextViewPlus = findViewById(R.id.deviceAdr)
                            adr.text = hexStr
                            d485Config.address = decimal
                        }

                    }).show()
                }
                findViewById<RelativeLayout>(R.id.updatePort).id -> {
                    // The menu offers six port labels, "1" through "6".
                    MenuListDialog<String>(this@Device485AddActivity).setMenuItems(
                        arrayListOf<String>("1", "2", "3", "4", "5", "6"),
                        object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(item: String, position: Int) {
                                var portNo: TextViewPlus = findViewById(R.id.portNo)
                                portNo.text = item
                                // Position is zero-based, so picking "3" at position 2 stores port
                                // 3, which matches the label.
                                d485Config.port = (position + 1)
                            }
                        }
                    ).show()
                }
                findViewById<RelativeLayout>(R.id.updateChannel).id -> {
                    // Works the same way as the address dialog: hex text is shown, and the decimal
                    // value goes into the channel.
                    HexInputDialog(this@Device485AddActivity, "通道", object : HexPickListener {
                        override fun onHexPick(decimal: Int, hexStr: String?) {
                            var ch: TextViewPlus = findViewById(R.id.deviceChannel)
                            ch.text = hexStr
                            d485Config.channel = decimal
                        }

                    }).show()
                }

            }
        }
    }


}
