/*
 * Shows and edits one stored device. showInitData loads the DeviceEntity whose id comes in the
 * "extra" intent extra, parses its configJson into a D485Config and fills the labels. Name, SI,
 * icon, model and room are edited in child activities started for a result. onActivityResult
 * writes each returned value into the entity, updates the row and stamps "device_change" in
 * SPUtils with the current time. Address, channel and port are edited in dialogs that change the
 * in-memory D485Config and rewrite the whole JSON through updateDeviceConfig, so every edit path
 * needs showInitData to have run first.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.D485Config
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog

import kotlinx.android.synthetic.main.activity_device_485_set.*

class Device485SetActivity: BaseActivity(){
    // Loaded in showInitData. Every edit changes this one object and writes it back, so the labels
    // and the stored row stay in step.
    lateinit var device: DeviceEntity
    lateinit var deviceEntityDao: DeviceEntityDao
    // These are request codes for startActivityForResult. onActivityResult matches requestCode
    // against them to tell which picker returned, so each value must stay distinct.
    val getDeviceName = 1
    val getDeviceIcon = 2
    val getDeviceRoom = 3
    val getProduct = 4
    val getDeviceSi = 5
    private val getVideoConfig = 6
    private val getSpeedConfig = 7
    private lateinit var home: HomeBean
    private lateinit var productEntityDao: ProductEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    // Parsed copy of device.configJson. Dialog edits change it one field at a time, and
    // updateDeviceConfig serializes all of it, so any field left untouched keeps the value read at
    // load.
    private lateinit var d485Config: D485Config

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_485_set)
        setNavTitle("设备设置", true)
        home = SPUtils.getInstance()
                .getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        // All three DAOs come from the session that DbManager returns for this context.
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
    }

    // Serializes the whole config, so address, channel and port are always stored together. For
    // example, after port 3 is picked, the JSON holds the new port next to the address and channel
    // loaded earlier. Unlike the edits in onActivityResult, this path does not stamp
    // "device_change".
    fun updateDeviceConfig(){
        device.setConfigJson(gson.toJson(d485Config))
        deviceEntityDao.saveInTx(device)
    }

    // Only the "control" and "location" tags show the server message. Any other tag is ignored
    // here.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "control" -> {
                toast(msg)
            }
            "location" -> {
                toast(msg)
            }
        }
    }

    // An error only hides the loading indicator. No message is shown and no state changes.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled child activity leaves the device and the labels untouched. super still runs
        // below for every result.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                getDeviceName -> {
                    // A null intent or a missing "result" makes result null, so run is skipped and
                    // nothing is written.
                    val result = data?.getStringExtra("result")
                    result?.run {
                        deviceName.text = this
                        device.name = this
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }

                getDeviceSi -> {
                    val result = data?.getStringExtra("result")
                    result?.run {
                        // The parse runs before any view or entity change, so a number too large
                        // for an int is refused with the label and the stored SI left as they were.
                        val number = toIntOrNull() ?: return@run toast("请输入设备SI")
                        deviceSi.text = this
                        device.si = number
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }

                getDeviceIcon -> {
                    // The icon record carries two URLs. Only imageUrl is displayed, but both are
                    // stored on the entity.
                    val iconItem = data?.getParcelableExtra<IconItem>("result")
                    iconItem?.run {
                        Glide.with(this@Device485SetActivity).load(this.imageUrl)
                                .apply(GlideUtils.loadDeviceOffOptions()).into(deviceIcon)
                        device.imageIcon = this.imageUrl
                        device.imageIcon2 = this.imageUrl2
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }

                getDeviceRoom -> {
                    // The extra defaults to 0 when absent. The room lookup must then find a match,
                    // and if it returns null, the label and the entity stay as they were.
                    val roomId = data?.getLongExtra("result", 0L)
                    roomId?.run {
                        HomeDbUtils.getRoomByRoomId(roomEntityDao, this)?.let {
                            deviceRoom.text = it.name
                            device.roomId = it.roomId
                            device.roomName = it.name
                            deviceEntityDao.updateInTx(device)
                            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                        }
                    }
                }

                getProduct -> {
                    val productInfo = data?.getParcelableExtra<ProductInfo>("result")
                    productInfo?.run {
                        // The label joins brand and type name with a middle dot, the same format
                        // showInitData builds from the product table.
                        deviceModel.setText(productInfo.productBrand + "·" + productInfo.typeName)
                        device.productId = productInfo.id
                        device.typeId = productInfo.typeId
                        // productId, typeId and st are all copied from the same pick, so they
                        // always describe one product.
                        device.st = productInfo.productSt
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }

                // Both codes store the returned string as-is in otherConfig, which is separate
                // from the D485Config JSON.
                getVideoConfig, getSpeedConfig -> {
                    data?.run {
                        val result = data.getStringExtra("result")
                        result?.run {
                            device.otherConfig = this
                            deviceEntityDao.updateInTx(device)
                            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // One listener serves every row and dispatches on the clicked view's id. Each branch either
    // starts a child activity, whose answer arrives in onActivityResult, or opens a dialog that
    // saves at once.
    private val listener = View.OnClickListener { view ->
        when (view.id) {
            updateName.id -> {
                startActivityForResult(Intent(this, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("设备名称", "请输入设备名称", device.name)),
                        getDeviceName)
            }

            updateSi.id -> {
                // TYPE_CLASS_NUMBER asks for a numeric keyboard, and the current SI is sent as
                // text. The answer still comes back as a string and is parsed in onActivityResult.
                startActivityForResult(Intent(this, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("设备SI", "请输入设备SI", device.si.toString(),InputType.TYPE_CLASS_NUMBER)),
                        getDeviceSi)
            }

            updateIcon.id -> {
                // "device" is passed as the extra to the icon list, and the chosen IconItem comes
                // back under "result".
                startActivityForResult(Intent(this, DeviceIconsActivity::class.java)
                        .putExtra("extra", "device"),
                        getDeviceIcon)
            }

            updateModel.id -> {
                startActivityForResult(Intent(this, SelectProductActivity::class.java), getProduct)
            }

            updateRoom.id -> {
                startActivityForResult(Intent(this, SelectRoomActivity::class.java), getDeviceRoom)
            }

            updateAdr.id->{
                HexInputDialog(this,"地址", object : HexPickListener{
                    // The dialog returns both a number and its hex text. The label shows the text,
                    // while the config keeps the number.
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceAdr.text=hex
                        d485Config.address=number
                        updateDeviceConfig()
                    }
                }).show()
            }

            updateChannel.id->{
                HexInputDialog(this,"通道", object : HexPickListener{
                    override fun onHexPick(number: Int, hex: String?) {
                        deviceChannel.text=hex
                        d485Config.channel=number
                        updateDeviceConfig()
                    }
                }).show()
            }

            updatePort.id->{
                val numList = ArrayList<String>()
                var i = 1
                // The loop adds "1" through "6", six entries in order, so position 0 holds "1".
                while (i < 7) {
                    numList.add(i++.toString())
                }
                MenuListDialog<String>(this)
                        .setMenuItems(numList, object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                portNo.text=value
                                // ports are numbered from 1
                                d485Config.port=position+1
                                updateDeviceConfig()
                            }
                        }).show()
            }

            deviceDelete.id->{
                deleteDevice()
            }
        }
    }

    fun deleteDevice(){
        // On cancel nothing happens. On confirm the activity closes right after saving, so no
        // later edit reaches this entity.
        ConfirmDialog(this, "是否删除该设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    // mark as deleted instead of removing the row
                    device.flag = -1
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    this@Device485SetActivity.finish()
                }
            }
        }).show()
    }


    override fun addViewListener() {
        // All nine rows share the same listener object.
        updateName.setOnClickListener(listener)
        updateModel.setOnClickListener(listener)
        updateSi.setOnClickListener(listener)
        updateIcon.setOnClickListener(listener)
        updateAdr.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        deviceDelete.setOnClickListener(listener)
        updatePort.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
    }


    override fun showInitData() {
        // The id arrives in the "extra" long extra, with 0 as the default.
        val deviceId = intent.getLongExtra("extra", 0L)
        device = deviceEntityDao.load(deviceId)
        deviceName.text=device.name
        deviceRoom.text=device.roomName
        deviceSi.text=device.si.toString()
        // configJson has to parse into a D485Config here, because every dialog edit works on this
        // object.
        d485Config = gson.fromJson(device.configJson, D485Config::class.java)
        portNo.text = d485Config.port.toString()
        // Address and channel are formatted through RgbUtils.colorToHex, while the port is shown
        // as a plain decimal number.
        deviceAdr.text = RgbUtils.colorToHex(d485Config.address)
        deviceChannel.text= RgbUtils.colorToHex(d485Config.channel)
        Glide.with(this).load(device.imageIcon).apply(GlideUtils.loadDeviceOffOptions()).into(deviceIcon)
        // The product is looked up by productId. When no row matches, unique returns null and the
        // model label keeps its layout text.
        val product = productEntityDao.queryBuilder().where(ProductEntityDao.Properties.ProductId.eq(device.productId)).unique()
        product?.run {
            deviceModel.text = product.productBrand + "·" + product.typeName
        }
    }
}
