/*
 * Lets the user edit one gateway group device, loaded from the local database by the id in the
 * intent, and pushes the group's member channel set to the host. Edits made through the sub-pages
 * are written back with DeviceEntityDao, and the time is stored under "device_change". Requests go
 * over UDP through sendToService when isIntra is true, or otherwise through the hostDown HTTP
 * call. UDP replies come back in serviceResponse and are matched against the random ids in
 * configId and deleteId; HTTP replies arrive in onApiResponseSuccess, keyed by tag. A successful
 * 6002 push runs updateConfig, and a successful 6003 delete flags the device and closes the page.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.GatewayGroupConfig
import com.ixrario.smart.dev.api.request.GatewayGroupI
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostDownMq
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.model.UdpDownDTO
import com.ixrario.smart.dev.service.mq.MQPayload
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.ui.widget.NumberInputDialog
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog

import java.util.HashSet
import java.util.UUID

import kotlinx.android.synthetic.main.activity_gateway_group_set.*

/**
 * 网关组设备设置页面：修改名称、图标、房间、通道，并下发组配置。
 */
class GatewayGroupSetActivity : BaseActivity() {

    private lateinit var productEntityDao: ProductEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var home: HomeBean
    lateinit var device: DeviceEntity
    // Makes sure only the first "net_type" report starts the 6001 group query; later reports only
    // update isIntra.
    private var sendSearch = false
    // Request codes passed to startActivityForResult and matched again in onActivityResult; each
    // sub-page result is routed by one of these values.
    val getDeviceName = 1
    private val getDeviceIcon = 2
    val getDeviceRoom = 3
    private val getProduct = 4
    private val getVideoConfig = 6
    private val getSpeedConfig = 7
    val getDeviceList = 8

    // Assigned only in showInitData, and only when st is 10201, 10301 or 10401; for any other st
    // it stays uninitialized, which updateDevices checks.
    private lateinit var product: ProductInfo

    // Channel numbers of the member devices picked last; they are sent as the group config and
    // serialized into the group's configJson once the push succeeds.
    private val channels = HashSet<Int>()
    // The picked member entities; updateConfig stamps each one with the group tag "st-si".
    private val selectDevices = arrayListOf<DeviceEntity>()

    // Correlation ids for pending UDP requests. Each send sets a fresh UUID, so a reply is only
    // handled when its type equals the id of the latest request of that kind.
    private var configId = ""
    private var viewId = ""
    private var deleteId = ""

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_group_set)
        setNavTitle("设备设置", true)
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        startKeepService()
    }

    // Dispatches service messages. The type is either a fixed key ("net_type", "HOST-TCP") or one
    // of the UUIDs generated in sendGroupConfig or groupOpera.
    override fun serviceResponse(type: String, response: String) {
        if ("net_type" == type) {
            isIntra = "intranet" == response
            //首次收到网络类型后查询组配置
            if (!sendSearch) {
                sendSearch = true
                // groupOpera reads device.addr, device.channel and device.st, so it relies on
                // showInitData having loaded device.
                groupOpera("6001")
            }
        } else if (type == configId) {
            if (response == "success") {
                toast("下发成功")
                updateConfig()
            }
        } else if (type == viewId) {

        } else if (type == deleteId && response == "success") {
            // The same delete handling as the HTTP "6003" case in onApiResponseSuccess: flag the
            // group -1, detach the members tagged "st-si", record the change time, then close.
            device.flag = -1
            deviceEntityDao.updateInTx(device)
            HomeDbUtils.removeGatewayGroupDevices(
                deviceEntityDao,
                home.homeId,
                "${device.st}-${device.si}"
            )
            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
            finish()
        } else if ("HOST-TCP" == type) {
            if ("lost" == response) {
                toast("小主机失去连接")
            }
        }
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            R.id.updateName -> {
                startActivityForResult(
                    Intent(this, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("设备名称", "请输入设备名称", device.name)),
                    getDeviceName
                )
            }
            R.id.updateIcon -> {
                startActivityForResult(
                    Intent(this, DeviceIconsActivity::class.java)
                        .putExtra("extra", "device"), getDeviceIcon
                )
            }
            R.id.updateRoom -> {
                startActivityForResult(Intent(this, SelectRoomActivity::class.java), getDeviceRoom)
            }
            R.id.updateChannel -> {
                NumberInputDialog(this, "设备通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        // A pick is only applied when no other device in the home uses this
                        // address and channel; for st in 80000..89999 the check always passes.
                        if (!existAddressAndChannel(device.addr, number, device.brand)) {
                            deviceChannel.setText(hex)
                            device.channel = number
                            deviceEntityDao.saveInTx(device)
                            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                        } else {
                            toast("配置参数冲突")
                        }
                    }
                }).show()
            }
            R.id.deviceDelete -> deleteDevice()
            R.id.updateDevices -> {
                // The device picker needs a product, so nothing happens for group types other than
                // the three mapped in showInitData.
                if (!::product.isInitialized) return@OnClickListener
                startActivityForResult(
                    Intent(this, GatewayGroupDeviceCheckActivity::class.java)
                        .putExtra("extra", product)
                        .putExtra("gateId", device.gatewayId)
                        .putExtra("TAG", "${device.st}-${device.si}"),
                    getDeviceList
                )
            }
            R.id.otherConfig -> {
                // st is split into decimal fields. For 10201, category = 1 and tag = 102 - 100 =
                // 2, which opens the parameter page. For 10101, tag is 1 ("no more settings"). For
                // 20301, category is 2, which also gives "no more settings".
                val category = device.st / 10000
                val tag = (device.st / 100 - category * 100)
                if (category == 1) {
                    if (tag == 1) {
                        toast("无更多设置")
                    } else {
                        startActivityForResult(
                            Intent(this, DeviceParamConfigActivity::class.java)
                                .putExtra("extra", device.otherConfig)
                                .putExtra("flag", device.productId),
                            getSpeedConfig
                        )
                    }
                } else {
                    toast("无更多设置")
                }
            }
        }
    }

    override fun addViewListener() {
        updateName.setOnClickListener(listener)
        updateIcon.setOnClickListener(listener)
        updateAdr.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        deviceDelete.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
        otherConfig.setOnClickListener(listener)
        updateDevices.setOnClickListener(listener)
    }

    override fun showInitData() {
        // The device id defaults to 0 when the extra is missing. device must be set here before
        // any handler that reads it runs.
        val extra = intent.getLongExtra("extra", 0)
        device = deviceEntityDao.load(extra)
        deviceName.text = device.name
        deviceRoom.text = device.roomName
        deviceAdr.text = RgbUtils.colorToHex(device.addr)
        deviceChannel.text = device.channel.toString()
        Glide.with(this).load(device.imageIcon)
            .apply(GlideUtils.loadDeviceOffOptions())
            .into(deviceIcon)
        productEntityDao.queryBuilder().where(ProductEntityDao.Properties.ProductId.eq(device.productId)).unique()?.let {
            deviceModel.text = "${it.productBrand}·${it.typeName}"
        }
        // Devices with st in 80000..89999 hide the channel editor; existAddressAndChannel exempts
        // the same range.
        if (device.st !in 80000..89999) {
            updateChannel.visibility = View.VISIBLE
        } else {
            updateChannel.visibility = View.GONE
        }
        when (device.st) {
            10201 -> product = ConfigData.daliProductList[0]
            10301 -> product = ConfigData.daliProductList[1]
            10401 -> product = ConfigData.daliProductList[2]
        }
        // For a group device, configJson holds the JSON channel set written by updateConfig, so
        // the count shown is the number of distinct member channels.
        val showList = gson.fromJson<HashSet<Int>>(
            device.configJson,
            object : TypeToken<HashSet<Int>>() {}.type
        )
        deviceSet.text = "${showList.size}个"
    }

    // The tag is the one given to enqueueCall: "down" from sendGroupConfig, or the op code from
    // groupOpera.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "down" -> {
                toast(msg)
                updateConfig()
            }
            "location" -> {
                toast(msg)
            }
            "control" -> {
                toast(msg)
            }
            "6003" -> {
                device.flag = -1
                deviceEntityDao.updateInTx(device)
                HomeDbUtils.removeGatewayGroupDevices(
                    deviceEntityDao,
                    home.homeId,
                    "${device.st}-${device.si}"
                )
                SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                finish()
            }
        }
    }

    // Every API error only hides the loading indicator, with no message and no change of state.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    // Only RESULT_OK is handled. Each branch updates the view, saves device and records the change
    // time, except the member-list branch, which pushes a config instead.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getDeviceName) {
                val result = data?.getStringExtra("result")
                result?.let {
                    deviceName.text = it
                    device.name = it
                    deviceEntityDao.updateInTx(device)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                }
            } else if (requestCode == getDeviceIcon) {
                if (data != null) {
                    val icon = data.getParcelableExtra<IconItem>("result")
                    icon?.let {
                        Glide.with(this).load(it.imageUrl)
                            .apply(GlideUtils.loadDeviceOffOptions())
                            .into(deviceIcon)
                        device.imageIcon = it.imageUrl
                        device.imageIcon2 = it.imageUrl2
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }
            } else if (requestCode == getDeviceRoom) {
                if (data != null) {
                    val roomId = data.getLongExtra("result", 0)
                    val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                    room?.let {
                        deviceRoom.text = it.name
                        device.roomId = it.roomId
                        device.roomName = it.name
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }
            } else if (requestCode == getProduct) {
                if (data != null) {
                    val productInfo = data.getParcelableExtra<ProductInfo>("result")
                    productInfo?.let {
                        deviceModel.text = "${it.productBrand}·${it.typeName}"
                        device.productId = it.id
                        device.typeId = it.typeId
                        // Changing st also changes the group tag "st-si" and the channel-row
                        // visibility, but the visibility is only applied the next time
                        // showInitData runs.
                        device.st = it.productSt
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }
            } else if (requestCode == getVideoConfig || requestCode == getSpeedConfig) {
                if (data != null) {
                    val config = data.getStringExtra("result")
                    config?.let {
                        device.otherConfig = it
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    }
                }
            } else if (requestCode == getDeviceList) {
                if (data != null) {
                    // The picker returns a serialized HashSet of device ids, cast back unchecked.
                    val list = data.getSerializableExtra("result")
                    list?.let {
                        @Suppress("UNCHECKED_CAST")
                        showDeviceData(it as HashSet<Long>)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showDeviceData(set: HashSet<Long>) {
        // The picker returns the whole member set, so an earlier pick is replaced.
        channels.clear()
        selectDevices.clear()
        set.forEach { id ->
            val it = deviceEntityDao.load(id)
            // channels is a set, so two members on channel 3 add a single entry. The count shown
            // below is the number of devices, which can be larger than the channel count later
            // saved.
            channels.add(it.channel)
            selectDevices.add(it)
        }
        deviceSet.text = "${set.size}个"
        //选择完成后直接下发组配置
        sendGroupConfig()
    }

    // Pushes op 6002 with the group's addr, channel, st and the picked channels; the database only
    // changes after success is reported.
    private fun sendGroupConfig() {
        if (isIntra) {
            // A new id per push, so a late reply to an earlier push is not taken as success for
            // this one.
            configId = UUID.randomUUID().toString()
            val configGroup = GatewayGroupConfig(device.addr, device.channel, device.st, channels)
            sendToService(
                "udp_normal",
                gson.toJson(UdpDownDTO(configId, "6002", configGroup))
            )
        } else {
            val mqPayload = MQPayload<Any>()
            // The payload carries the send time in milliseconds as a string.
            mqPayload.time = "${System.currentTimeMillis()}"
            mqPayload.payload =
                GatewayGroupConfig(device.addr, device.channel, device.st, channels)
            val userToken = SPUtils.getInstance().getString("user_token")
            val call = userToken?.let {
                RetrofitUtils.deviceApi.hostDown(
                    it, HostDownMq(
                        "SH-COMPANY",
                        home.deviceSn,
                        "6002",
                        gson.toJson(mqPayload)
                    )
                )
            }
            // The "down" tag sends the HTTP success to updateConfig, just as the UDP path does
            // through configId.
            enqueueCall(call, "down")
        }
    }

    //更新配置信息
    private fun updateConfig() {
        //先移除该组关联的设备
        HomeDbUtils.removeGatewayGroupDevices(
            deviceEntityDao,
            home.homeId,
            "${device.st}-${device.si}"
        )
        //保存组配置信息
        device.configJson = gson.toJson(channels)
        // The group record now stores the channel set; showInitData later reads its size back.
        deviceEntityDao.saveInTx(device)
        //保存所选设备的组配置名称
        selectDevices.forEach { sd ->
            sd.configJson = "${device.st}-${device.si}"
        }
        // Members get the tag only after their old associations were cleared above, so devices
        // dropped from the selection lose the tag.
        deviceEntityDao.updateInTx(selectDevices)
        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
    }

    // Sends the group op named by code. On UDP only "6001" (query) and "6003" (delete) send
    // anything. On HTTP the code is passed through unchanged and also becomes the enqueueCall tag.
    private fun groupOpera(code: String) {
        if (isIntra) {
            // The query and delete payloads identify the group only by addr, channel and st,
            // without the member channels.
            val groupInfo = GatewayGroupI(device.addr, device.channel, device.st)
            if (code == "6001") {
                viewId = UUID.randomUUID().toString()
                sendToService(
                    "udp_normal",
                    gson.toJson(UdpDownDTO(viewId, "6001", groupInfo))
                )
            } else if (code == "6003") {
                deleteId = UUID.randomUUID().toString()
                sendToService(
                    "udp_normal",
                    gson.toJson(UdpDownDTO(deleteId, "6003", groupInfo))
                )
            }
        } else {
            val mqPayload = MQPayload<Any>()
            mqPayload.time = "${System.currentTimeMillis()}"
            mqPayload.payload = GatewayGroupI(device.addr, device.channel, device.st)
            val userToken = SPUtils.getInstance().getString("user_token")
            val call = userToken?.let {
                RetrofitUtils.deviceApi.hostDown(
                    it, HostDownMq(
                        "SH-COMPANY",
                        home.deviceSn,
                        code,
                        gson.toJson(mqPayload)
                    )
                )
            }
            // Using code as the tag is what lets onApiResponseSuccess match "6003".
            enqueueCall(call, code)
        }
    }

    //判断是否有通道地址相同的灯
    internal fun existAddressAndChannel(adr: Int, channel: Int, brand: Int): Boolean {
        // Devices in the 80000..89999 st range never count as conflicting.
        return if (device.st in 80000..89999) {
            false
        } else {
            // Counts matching devices in the same home; any count above zero means the address and
            // channel pair is taken.
            val devices = HomeDbUtils.deviceExistByAdrChannel(
                deviceEntityDao, device.homeId, adr, channel, brand, device.st
            )
            devices > 0
        }
    }

    // Deletion is only sent after confirmation. The local record is only flagged once the host
    // reports success, by either path.
    private fun deleteDevice() {
        ConfirmDialog(this, "是否删除该设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(
                isConfirm: Boolean,
                `object`: Any?
            ) {
                if (isConfirm) {
                    groupOpera("6003")
                }
            }
        }).show()
    }
}
