/*
 * Shows one stored device's settings and writes each edit straight back to the local device table.
 * showInitData loads the DeviceEntity whose id arrives as the Long "extra" intent extra, fills
 * every row, and asks the server for a timer count. The shared click listener then opens dialogs
 * or child screens under the request codes, and their results come back through onActivityResult.
 * Address, brand and channel edits are refused when existAddressAndChannel reports a match in the
 * device's home. A host location query goes out over HTTP, and its answer arrives separately as a
 * "Location" message from the keep service.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.DeviceParcelize
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.ui.widget.NumberInputDialog
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

/**
 * Holds one DeviceEntity as the working copy. Every edit changes it in place and then saves the
 * whole entity, so the screen text and the stored row only stay in step while each branch updates
 * both.
 */
class DeviceSetActivity : BaseActivity() {

    /**
     * DAO for the device table. All writes in this screen go through it: updateInTx for edits and
     * saveInTx for the location reply.
     */
    lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var productEntityDao: ProductEntityDao
    private lateinit var roomEntityDao: RoomEntityDao

    /**
     * Loaded in showInitData. Because it is lateinit, any click or service reply that reads it
     * before then throws.
     */
    lateinit var device: DeviceEntity
    /**
     * Only deviceSn is read here, as the target of the location host command.
     */
    private lateinit var home: HomeBean

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
     * stay distinct from each other.
     */
    private val getDeviceName = 1           //上传设备名称
    private val getDeviceIcon = 2       //上传设备Icon
    private val getDeviceRoom = 3       //上传设备区域
    private val getProduct = 4       //上传设备型号

    /**
     * Both config codes share one result branch, which stores the returned string into
     * otherConfig.
     */
    private val getVideoConfig = 6       //视频配置
    private val getSpeedConfig = 7       //语音配置

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_set)
        setNavTitle("设备设置", true)

        // The !! throws if no home_info has been saved yet, so this screen expects a home to exist
        // already.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        this.deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        this.productEntityDao = DbManager.getDaoSession(this).productEntityDao
        this.roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // The address query's "Location" reply comes back through the keep service.
        startKeepService()
    }

    /**
     * Handles pushes from the keep service by type string. Only "Location" is acted on; any other
     * type is ignored.
     */
    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "Location" -> {
                //地址查询
                val location = gson.fromJson(response, LocationValue::class.java)

                // The reply is applied only after the user confirms. Declining leaves both the
                // screen and the stored device unchanged.
                ConfirmDialog(
                    this, "品牌:" + RgbUtils.colorToHex(location.brand) + ",地址:" + RgbUtils.colorToHex(
                        location.address
                    ) + ",通道:" + RgbUtils.colorToHex(location.channel)
                ) { result, value ->
                    if (result) {
                        findViewById<TextViewPlus>(R.id.brandId).text =
                            RgbUtils.colorToHex(location.brand)
                        findViewById<TextViewPlus>(R.id.deviceAdr).text =
                            RgbUtils.colorToHex(location.address)
                        findViewById<TextViewPlus>(R.id.deviceChannel).text =
                            RgbUtils.colorToHex(location.channel)

                        // All three values are set before saveInTx, which inserts or updates the
                        // row, so they are stored together.
                        device.brand = location.brand
                        device.addr = location.address
                        device.channel = location.channel
                        this.deviceEntityDao.saveInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }.show()
            }
        }
    }

    /**
     * Takes the candidate address, channel and brand. Each caller passes the device's current
     * values for the two fields it is not editing. Returns true on a clash, and a clash blocks the
     * edit.
     */
    private fun existAddressAndChannel(
        adr: Int,
        channel: Int, brand: Int,
    ): Boolean {
        // Devices whose st lies in 80000..89999 skip the lookup, so their edits are always
        // accepted.
        if (device.st in 80000..89999) return false
        // Any count above zero counts as a clash. The device's home id and its own st are passed
        // along with the candidate values.
        return HomeDbUtils.deviceExistByAdrChannel(
            deviceEntityDao,
            device.homeId, adr, channel, brand, device.st
        ) > 0
    }


    /**
     * Sends a host command carrying location=state for the home's deviceSn. The HTTP reply only
     * produces a toast; the address itself comes back later through serviceResponse.
     */
    private fun hostLocation(state: String) {
        val token = SPUtils.getInstance().getString("user_token")
        // With no stored token the call is null, and it is handed to enqueueCall as null.
        val enqueueCall = token?.let {
            RetrofitUtils.debugApi.uploadHostCmd(
                it, HostCmd(
                    "SH-COMPANY", home.deviceSn,
                    hashMapOf("location" to state)
                )
            )
        }
        // The "location" tag routes the HTTP reply to the matching branch of onApiResponseSuccess.
        enqueueCall(enqueueCall, "location")
    }

    /**
     * Dispatches on the tag that was given to enqueueCall when the request was sent.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "control" -> {
                //开关设备
                toast(msg)
            }
            "detail" -> {
                //设备详情搜索
                val detail = gson.fromJson(data, DeviceDetail::class.java)
                // Shows timerCount followed by a unit character. This row is only filled when
                // showInitData found a deviceId.
                findViewById<TextViewPlus>(R.id.deviceClock)
                    .text = detail.timerCount.toString() + "个"
            }
            "location" -> {
                //查询设备地址
                toast(msg)
            }
        }
    }

    private fun deleteDevice() {
        //flag 设置-1，并不真正删除设备记录
        ConfirmDialog(this, "是否删除该设备？") { result, value ->
            if (result) {
                device.flag = -1
                deviceEntityDao.updateInTx(device)
                SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                // The screen closes only after the flag is stored. Cancelling the dialog keeps the
                // screen open and the device untouched.
                finish()
            }
        }.show()
    }

    /**
     * Every row shares the one listener, which tells clicks apart by view id.
     */
    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<Button>(R.id.deviceDelete).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateBrand).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.otherConfig).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.timerSet).setOnClickListener(listener)
        findViewById<TextView>(R.id.hostLocation).setOnClickListener(listener)
    }

    /**
     * findViewById(...).id just returns the layout id, so each branch matches the clicked view.
     * These lookups run at click time, which is after setContentView.
     */
    private var listener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            findViewById<RelativeLayout>(R.id.updateName).id -> {
                //编辑设备名称
                val intent =
                    Intent(this, InputEditActivity::class.java)
                intent.putExtra(
                    "extra",
                    InputExtra("设备名称", "请输入设备名称", device.name)
                )
                // The edited name comes back in onActivityResult under getDeviceName, read from
                // the "result" string extra.
                startActivityForResult(intent, getDeviceName)
            }
            findViewById<RelativeLayout>(R.id.updateIcon).id -> {
                //编辑设备Icon
                startActivityForResult(
                    Intent(this, DeviceIconsActivity::class.java).putExtra(
                        "extra",
                        "device"
                    ), getDeviceIcon
                )
            }
            // Type 4 devices pick from a fixed three-entry menu. Every other type opens
            // SelectProductActivity, and its choice is handled under getProduct.
            findViewById<RelativeLayout>(R.id.updateModel).id -> {
                //编辑设备型号
                if (device.type == 4) {
                    //大沥设备
                    MenuListDialog<String>(this).setMenuItems(
                        arrayListOf("调光灯", "色温灯", "RGBW"),
                        object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                // position indexes daliProductList directly, so the menu labels
                                // must be listed in the same order as that list.
                                val productInfo =
                                    ConfigData.daliProductList[position]
                                findViewById<TextViewPlus>(R.id.deviceModel).text =
                                    productInfo.productBrand + "·" + productInfo.typeName
                                //更新设备绑定的设备型号模块
                                device.productId = productInfo.id
                                device.typeId = productInfo.typeId
                                // Changing st here also changes which screen otherConfig opens and
                                // whether the conflict check is skipped.
                                device.st = productInfo.productSt
                                deviceEntityDao.updateInTx(device)
                                SPUtils.getInstance()
                                    .setLong("device_change", System.currentTimeMillis())
                            }
                        }
                    ).show()
                } else {
                    startActivityForResult(Intent(this, SelectProductActivity::class.java), getProduct)
                }
            }
            findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                //编辑设备区域
                startActivityForResult(Intent(this, SelectRoomActivity::class.java), getDeviceRoom)
            }
            // Type 4 devices get no address editor, so a click on this row does nothing for them.
            findViewById<RelativeLayout>(R.id.updateAdr).id -> {
                //编辑设备地址
                //DALI禁止入口
                if (device.type != 4) {
                    HexInputDialog(this, "设备地址",
                        object : HexPickListener {
                            override fun onHexPick(number: Int, hex: String?) {
                                // The new address is checked against the current channel and brand
                                // before anything is stored. On a clash only a toast is shown.
                                if (!existAddressAndChannel(number, device.channel, device.brand)) {
                                    findViewById<TextViewPlus>(R.id.deviceAdr).text = hex
                                    device.addr = number
                                    deviceEntityDao.updateInTx(device)
                                    SPUtils.getInstance()
                                        .setLong("device_change", System.currentTimeMillis())
                                } else {
                                    toast("配置参数冲突")
                                }
                            }
                        }).show()
                }
            }
            findViewById<RelativeLayout>(R.id.updateBrand).id -> {
                //编辑设备品牌ID
                HexInputDialog(this, "品牌ID",
                    object : HexPickListener {
                        override fun onHexPick(number: Int, hex: String?) {
                            // Same rule as the address edit, with the candidate brand checked
                            // against the stored address and channel.
                            if (!existAddressAndChannel(device.addr, device.channel, number)) {
                                findViewById<TextViewPlus>(R.id.brandId).text = hex
                                device.brand = number
                                deviceEntityDao.updateInTx(device)
                                SPUtils.getInstance()
                                    .setLong("device_change", System.currentTimeMillis())
                            } else {
                                toast("配置参数冲突")
                            }
                        }
                    }).show()
            }
            // Type 4 channels are entered as decimal, matching the decimal display in
            // showInitData. Other types use hex entry and hex display.
            findViewById<RelativeLayout>(R.id.updateChannel).id -> {
                //编辑设备通道
                if (device.type == 4) {
                    //大沥设备
                    NumberInputDialog(this, "设备通道",
                        object : HexPickListener {
                            override fun onHexPick(number: Int, hex: String?) {
                                if (!existAddressAndChannel(device.addr, number, device.brand)) {
                                    findViewById<TextViewPlus>(R.id.deviceChannel).text = hex
                                    device.channel = number
                                    deviceEntityDao.updateInTx(device)
                                    SPUtils.getInstance()
                                        .setLong("device_change", System.currentTimeMillis())
                                } else {
                                    toast("配置参数冲突")
                                }
                            }
                        }).show()
                } else {
                    HexInputDialog(this, "设备通道",
                        object : HexPickListener {
                            override fun onHexPick(number: Int, hex: String?) {
                                if (!existAddressAndChannel(device.addr, number, device.brand)) {
                                    findViewById<TextViewPlus>(R.id.deviceChannel).text = hex
                                    device.channel = number
                                    deviceEntityDao.updateInTx(device)
                                    SPUtils.getInstance()
                                        .setLong("device_change", System.currentTimeMillis())
                                } else {
                                    toast("配置参数冲突")
                                }
                            }
                        }).show()
                }
            }
            findViewById<Button>(R.id.deviceDelete).id -> {
                deleteDevice()
            }
            findViewById<TextView>(R.id.hostLocation).id -> {
                //查询设备地址
                hostLocation("open")
            }
            findViewById<RelativeLayout>(R.id.timerSet).id -> {
                // Both null and 0 are treated as not yet uploaded, because the timer screen is
                // opened with the device's server id.
                if (device.deviceId == null || device.deviceId == 0L) {
                    toast("请先上传设备")
                } else {
                    //定时设置
                    startActivity(
                        Intent(
                            this,
                            DevTimerActivity::class.java
                        ).putExtra("extra", device.deviceId!!)
                    )
                }
            }
            findViewById<RelativeLayout>(R.id.otherConfig).id -> {
                //视频设置，语音播报，自动亮度，触感地灯设置
                //80101 摄像头    10101 DALI灯
                val basic = device.st / 10000
                // Worked example: st 10101 gives basic 1 and version 101 - 100 = 1, so a toast is
                // shown. st 10201 gives version 2 and opens DeviceParamConfigActivity. Any st from
                // 80000 to 89999 gives basic 8 and opens the video config.
                val version = device.st / 100 - basic * 100
                when (basic) {
                    1 -> {
                        //语音播报，自动亮度，触感地灯设置
                        if (version != 1) {
                            // productId!! throws if the device has no product bound.
                            startActivityForResult(
                                Intent(
                                    this,
                                    DeviceParamConfigActivity::class.java
                                ).putExtra("extra", device.otherConfig)
                                    .putExtra("flag", device.productId!!),
                                getSpeedConfig
                            )
                        } else {
                            toast("无更多设置")
                        }
                    }
                    // The parcel carries st, si, addr, channel, brand and otherConfig to the video
                    // config screen.
                    8 -> {
                        //视频配置信息
                        startActivityForResult(
                            Intent(
                                this,
                                DeviceOtherConfigActivity::class.java
                            ).putExtra(
                                "extra", DeviceParcelize(
                                    device.st, device.si, device.addr,
                                    device.channel, device.brand, device.otherConfig
                                )
                            ),
                            getVideoConfig
                        )
                    }
                    else -> {
                        toast("无更多设置")
                    }
                }
            }
        }
    }

    /**
     * Reads the device id from the "extra" Long extra, which defaults to 0 when absent, and fills
     * every row from the loaded entity.
     */
    override fun showInitData() {
        val id = intent.getLongExtra("extra", 0L)
        device = deviceEntityDao.load(id)

        findViewById<TextViewPlus>(R.id.deviceName).text = device.name
        findViewById<TextViewPlus>(R.id.deviceRoom).text = device.roomName
        findViewById<TextViewPlus>(R.id.brandId).text = RgbUtils.colorToHex(device.brand)
        findViewById<TextViewPlus>(R.id.deviceAdr).text = RgbUtils.colorToHex(device.addr)
        if (device.type == 4) {
            //大沥灯配置类型
            findViewById<TextViewPlus>(R.id.deviceChannel).text = device.channel.toString()
        } else {
            //其他
            findViewById<TextViewPlus>(R.id.deviceChannel).text =
                RgbUtils.colorToHex(device.channel)
        }
        // The icon loads with the device-off options from GlideUtils, the same options used when a
        // new icon is picked.
        Glide.with(this).load(device.imageIcon)
            .apply(GlideUtils.loadDeviceOffOptions())
            .into(findViewById<ImageView>(R.id.deviceIcon))

        // unique() yields null when no product matches, which leaves the model row as laid out.
        // greenDAO throws if more than one row matches.
        val productEntity = productEntityDao.queryBuilder().where(
            ProductEntityDao.Properties.ProductId.eq(device.productId)
        ).unique()
        if (productEntity != null) {
            findViewById<TextViewPlus>(R.id.deviceModel).text =
                productEntity.productBrand + "·" + productEntity.productModel
        }

        if (device.st in 10000..19999) {
            findViewById<RelativeLayout>(R.id.updateBrand).visibility = View.VISIBLE
        } else if (device.st in 80000..89999) {
            findViewById<RelativeLayout>(R.id.updateBrand).visibility = View.VISIBLE
        } else if (device.st in 90000..99999) {
            findViewById<RelativeLayout>(R.id.updateBrand).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.updateBrand).visibility = View.VISIBLE
        }

        //摄像头不设置通道
        if (device.st in 80000..89999) {
            findViewById<RelativeLayout>(R.id.updateChannel).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.updateChannel).visibility = View.VISIBLE
        }

        // Only devices with a server id ask for details. The "detail" reply then fills the timer
        // count.
        if (device.deviceId != null) {
            //计时器，定时器
            val token = SPUtils.getInstance().getString("user_token")
            token?.let {
                enqueueCall(RetrofitUtils.deviceApi.getDetail(it, device.deviceId!!), "detail")
            }
        }

    }

    /**
     * Errors only clear the loading indicator; no message is shown to the user.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    /**
     * Results are applied only on RESULT_OK. Each branch updates the screen, the entity and the
     * device_change stamp together, and super is always called at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == getDeviceName) {
                val stringExtra = data?.getStringExtra("result")
                if (stringExtra != null) {
                    findViewById<TextViewPlus>(R.id.deviceName).text = stringExtra
                    device.name = stringExtra
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                }
            } else if (requestCode == getDeviceIcon) {
                //返回设备Icon
                val iconItem = data?.getParcelableExtra<IconItem>("result")
                if (iconItem != null) {
                    Glide.with(this).load(iconItem.imageUrl)
                        .apply(GlideUtils.loadDeviceOffOptions())
                        .into(findViewById<ImageView>(R.id.deviceIcon))

                    device.imageIcon = iconItem.imageUrl
                    // Both icon URLs from the picked item are stored, though only imageUrl is
                    // shown on this screen.
                    device.imageIcon2 = iconItem.imageUrl2
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                }
            } else if (requestCode == getDeviceRoom) {
                //返回设备区域
                if (data != null) {
                    // A missing extra gives 0. When no room matches the id, nothing is changed.
                    val roomId = data.getLongExtra("result", 0L)
                    val roomByRoomId = HomeDbUtils.getRoomByRoomId(
                        this.roomEntityDao, roomId
                    )
                    if (roomByRoomId != null) {
                        findViewById<TextViewPlus>(R.id.deviceRoom).text = roomByRoomId.name
                        device.roomId = roomByRoomId.roomId
                        device.roomName = roomByRoomId.name
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }
            } else if (requestCode == getProduct) {
                //返回设备型号
                val productInfo = data?.getParcelableExtra<ProductInfo>("result")
                if (productInfo != null) {
                    findViewById<TextViewPlus>(R.id.deviceModel).text =
                        productInfo.productBrand + "·" + productInfo.productModel
                    // Sets the same three fields as the type 4 menu path, but the label here uses
                    // productModel rather than typeName.
                    device.productId = productInfo.id
                    device.typeId = productInfo.typeId
                    device.st = productInfo.productSt
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                }
            } else if (requestCode == getVideoConfig || requestCode == getSpeedConfig) {
                //视频、语音配置
                val stringExtra = data?.getStringExtra("result")
                if (stringExtra != null) {
                    // The returned string replaces otherConfig as a whole.
                    device.otherConfig = stringExtra
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
