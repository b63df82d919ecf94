/*
 * Shows one gateway's sub-devices and key panels, runs a timed discovery, pulls the discovered
 * nodes into the local database, and uploads them. setLayout reads the stored home and the passed
 * gateway, wires the DAOs and both adapters, and fills productMap; showInitData then loads the
 * stored rows and seeds addressMap. Button taps send gateway commands through deviceControl, and a
 * "Zigee" service response rebuilds both lists, creating or updating DeviceEntity rows and saving
 * the panels. Discovery is a 240-second countdown: a TimerThread posts to handler each second, and
 * timerGetToken counts times down until cancelWaitView stops it and reloads from the database. A
 * successful upload refreshes the server list, saves it and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.PanelEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.PanelEntity
import com.ixrario.smart.db.entity.ProductTypeEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.GatewayDevices
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.service.mq.ZigeeValue
import com.ixrario.smart.dev.ui.adapter.DeviceRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.GatewayPanelListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.TimerThread

class GatewayInfoActivity : BaseActivity() {
    /**
     * Both !! assertions throw if no "home_info" is stored or no "extra" parcel was passed. Every
     * other method relies on the lateinit fields, DAOs and adapters set here, so this must run
     * first.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_info)
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        gateway = intent.getParcelableExtra<GatewayItem>("extra")!!
        findViewById<TextViewPlus>(R.id.navTitle).text = gateway.gatewayName
        // A tap on the title acts as back and goes through confirmFinish, so a running discovery
        // can be cancelled on the device side before leaving.
        findViewById<TextViewPlus>(R.id.navTitle).setOnClickListener {
            confirmFinish()
        }
        setNavIcon(R.mipmap.ic_home_setting, listener)
        // The nav icon and the right label share listener, which dispatches on the clicked view's
        // id.
        setNavRight("上传", listener)
        roomEntityDao = DbManager.getDaoSession(this).getRoomEntityDao()
        deviceEntityDao = DbManager.getDaoSession(this).getDeviceEntityDao()
        panelEntityDao = DbManager.getDaoSession(this).getPanelEntityDao()
        deviceAdapter = DeviceRecyclerAdapter(this, deviceData)
        findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
        findViewById<RecyclerView>(R.id.deviceList).layoutManager = GridLayoutManager(this, 2)
        panelListAdapter = GatewayPanelListAdapter(this, panelData)
        findViewById<RecyclerView>(R.id.panelList).adapter = panelListAdapter
        findViewById<RecyclerView>(R.id.panelList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // productMap has to be filled before any "Zigee" report arrives, because device nodes are
        // only kept when their typeSt is found in it.
        dealTypeMap()
        startKeepService()
    }

    /**
     * times > 0 is the only sign that discovery is running. When the user confirms, the same
     * deviceControl(1, 0) is sent as the discovery button's cancel branch, and the view is reset.
     * With no countdown the screen closes at once.
     */
    private fun confirmFinish() {
        if (times > 0) {
            val dialog = ConfirmDialog(this, "是否取消发现设备？", DialogConfirmListener { isOk, _ ->
                if (isOk) {
                    deviceControl(1, 0)
                    cancelWaitView()
                }
            })
            dialog.show()
        } else {
            finish()
        }
    }

    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    /**
     * Types are keyed by typeSt, so with duplicate typeSt values the one loaded last wins. A null
     * result from loadAll leaves the map empty.
     */
    private fun dealTypeMap() {
        productTypeEntityDao = DbManager.getDaoSession(this).getProductTypeEntityDao()

        val typeList = productTypeEntityDao.loadAll()
        typeList?.forEach {
            productMap[it.typeSt] = it
        }
    }

    /**
     * Only the "Zigee" type is handled. Loading is dismissed first, so the spinner started by the
     * get-device button ends even when the report is empty.
     */
    override fun serviceResponse(type: String, response: String) {
        if ("Zigee" == type) {
            dismissLoading()


            val typeToken = object : TypeToken<ArrayList<ZigeeValue>>() {}.type
            val zigeeList: ArrayList<ZigeeValue> = gson.fromJson(response, typeToken)

            LogUtils.error("设备数量：" + zigeeList.size)
            // An empty report returns before the lists are cleared, so the current lists stay on
            // screen.
            if (zigeeList.isEmpty()) {
                toast("无设备信息")
                return
            }
            // Both lists are rebuilt only from this report. A stored device missing from the
            // report drops off the screen but stays in the database and in addressMap.
            panelData.clear()
            deviceData.clear()

            zigeeList?.forEach {
                // st within 1001..9999 marks a panel, anything else a device
                if (it.st in 1001..9999) {
                    // A new panel entity is built for every report, named from the hex address.
                    // Persisting and merging them is left to saveGatewayPanelData below.
                    val panelEntity = PanelEntity(null, 0, home.homeId, "面板" + RgbUtils.colorToHex(it.address), it.st, gateway.id, 0, "", it.address, false, 0, 0)
                    panelData.add(panelEntity)
                } else {
                    // Worked examples: st 20101 gives 201, which is not above 1000, so typeSt is
                    // "0201". st 110205 gives 1102, so typeSt is "1102".
                    val st = it.st / 100
                    val typeSt = if (st > 1000) st.toString() else "0$st"
                    val productTypeEntity = productMap[typeSt]
                    if (productTypeEntity != null) {
                        // Keys are "address-channel". The map is filled in showInitData from stored
                        // devices, and devices created below are put into it, so a repeated report
                        // updates them.
                        if (!addressMap.containsKey(it.address.toString() + "-" + it.channel)) {
                            val deviceEntity = DeviceEntity()
                            // The name is the type name followed by the hex of the address and the
                            // hex of the channel.
                            deviceEntity.name = productTypeEntity.typeName + RgbUtils.colorToHex(it.address) + RgbUtils.colorToHex(it.channel)
                            deviceEntity.productId = productTypeEntity.id
                            deviceEntity.typeId = productTypeEntity.typeId
                            deviceEntity.st = it.st
                            deviceEntity.homeId = home.homeId
                            // Only new devices take a fresh si. Updated devices keep the one they
                            // already have.
                            deviceEntity.si = IncreaseId.getNextSi()
                            deviceEntity.addr = it.address
                            deviceEntity.channel = it.channel
                            deviceEntity.brand = it.brand
                            deviceEntity.type = 5
                            deviceEntity.gatewayId = gateway.id
                            deviceData.add(deviceEntity)
                            // Each new device is saved in its own transaction as soon as it is
                            // built.
                            deviceEntityDao.saveInTx(deviceEntity)
                            addressMap[it.address.toString() + "-" + it.channel] = deviceEntity
                        } else {
                            val deviceEntity = addressMap[it.address.toString() + "-" + it.channel]
                            // The update path keeps the stored name and si and only overwrites the
                            // product and gateway fields.
                            if (deviceEntity != null) {
                                deviceEntity.productId = productTypeEntity.id
                                deviceEntity.typeId = productTypeEntity.typeId
                                deviceEntity.st = it.st
                                deviceEntity.brand = it.brand
                                deviceEntity.type = 5
                                deviceEntity.gatewayId = gateway.id
                                deviceEntityDao.updateInTx(deviceEntity)
                                deviceData.add(deviceEntity)
                            }
                        }
                    }
                    // A node whose typeSt has no product type is neither shown nor saved. It is
                    // only logged.
                    if (!productMap.containsKey(typeSt)) {
                        LogUtils.error(mTAG, gson.toJson(it))
                    }
                }
            }

            // Panels are saved only when the gateway has an id.
            gateway.id?.let {
                HomeDbUtils.saveGatewayPanelData(panelEntityDao, home.homeId, it, panelData)
            }

            deviceAdapter.notifyDataSetChanged()
            // State 2 is used for an empty list and 3 otherwise. The same choice is made in
            // showInitData and in the tab switch.
            if (deviceData.isEmpty()) findViewById<LoadingView>(R.id.loadingView).setLoadingState(2) else
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)

            panelListAdapter.notifyDataSetChanged()
        }
    }

    private lateinit var home: HomeBean
    private lateinit var gateway: GatewayItem
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var deviceEntityDao: DeviceEntityDao
    /**
     * panelEntityDao is set in setLayout and is also used by the panel delete menu.
     */
    lateinit var panelEntityDao: PanelEntityDao
    /**
     * Ids are looked up with findViewById at click time, and each when branch compares them to the
     * clicked view's id.
     */
    private val listener = View.OnClickListener { view ->
        when (view.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                uploadDevices()
            }

            findViewById<ImageButton>(R.id.navIcon).id -> startActivity(Intent(this, GatewaySetActivity::class.java).putExtra("extra", gateway))

            findViewById<TextView>(R.id.discoveryDevice).id -> {
                if (times > 0) {
                    deviceControl(1, 0)
                    cancelWaitView()
                } else {
                    // fv 240 matches the 240 seconds that startCountDown puts into times.
                    deviceControl(1, 240)
                    showWaitView()
                }
            }

            findViewById<TextView>(R.id.getDevice).id -> {
                // The loading shown here is dismissed by the "Zigee" service response or by
                // onApiResponseError.
                deviceControl(2, 0)
                showLoading()
            }
        }
    }

    /**
     * The chain goes from the "upload" success to refreshDeviceData, then to "device", which saves
     * the list and finishes the activity. If no token is stored, a null call is passed to
     * enqueueCall.
     */
    private fun uploadDevices() {
        val devices = HomeDbUtils.getUploadGatewayDevices(deviceEntityDao, home.homeId, gateway.id!!)
        val token = SPUtils.getInstance().getString("user_token")
        val call = token?.let {
            RetrofitUtils.debugApi.uploadGatewayDevice(it, GatewayDevices(home.homeId, gateway.id!!, devices))
        }
        enqueueCall(call, "upload")
    }

    /**
     * home_info is read again here instead of using home. If it is missing, nothing is sent. The
     * command targets the gateway's own addr and channel, and a success response toasts the server
     * message.
     */
    fun deviceControl(fn: Int, fv: Int) {
        SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)?.let {
            val deviceApi = RetrofitUtils.deviceApi
            val token = SPUtils.getInstance().getString("user_token")!!
            val call = deviceApi.deviceControl(token, DeviceControl("SH-COMPANY", it.deviceSn, 81, 0, fn, fv, gateway.addr, gateway.channel, 0))
            enqueueCall(call, "control")
        }
    }

    /**
     * Seconds left in discovery. It is set to 240 by startCountDown, counted down by
     * timerGetToken, and reset by cancelWaitView.
     */
    private var times = 0
    private val messageWhat = 1
    /**
     * One tick is 1000 ms, so one step of times equals one second.
     */
    private val sleepTime = 1 * 1000
    private var timerThread: TimerThread? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * timerGetToken runs on that thread and can touch views.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) timerGetToken()
            super.handleMessage(msg)
        }
    }

    /**
     * The "delete" tag has no branch, so a successful panel delete produces no feedback.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "device" -> {
                val typeToken = object : TypeToken<ArrayList<HomeDeviceInfo>>() {}.type
                val deviceList: ArrayList<HomeDeviceInfo>? = gson.fromJson(data, typeToken)
                LogUtils.error(gson.toJson(deviceList))
                if (deviceList != null) {
                    HomeDbUtils.saveDeviceData(deviceEntityDao, home.homeId, deviceList)
                }
                // The activity finishes even when the list could not be parsed.
                finish()
            }

            "upload" -> {
                toast("上传成功")
                // The upload time is stored under "device_upload" before the device list is
                // fetched again.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }

            "update", "control" -> toast(msg)
        }
    }

    private fun refreshDeviceData() {
        val token = SPUtils.getInstance().getString("user_token")
        val call = token?.let {
            RetrofitUtils.debugApi.homeDeviceList(it, home.homeId)
        }
        enqueueCall(call, "device")
    }

    /**
     * This uses deviceAdapter and panelListAdapter, so setLayout must have run before it.
     */
    override fun addViewListener() {
        findViewById<TextView>(R.id.discoveryDevice).setOnClickListener(listener)
        findViewById<TextView>(R.id.getDevice).setOnClickListener(listener)
        // Switching tabs shows one list and sets the loading state from that list's contents.
        findViewById<RadioGroup>(R.id.typeRadio).setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.allDevices -> {
                    findViewById<RecyclerView>(R.id.deviceList).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.panelList).visibility = View.GONE
                    if (deviceData.isEmpty()) findViewById<LoadingView>(R.id.loadingView).setLoadingState(2) else
                        findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                }

                R.id.allPanel -> {
                    findViewById<RecyclerView>(R.id.deviceList).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.panelList).visibility = View.VISIBLE
                    if (panelData.isEmpty()) findViewById<LoadingView>(R.id.loadingView).setLoadingState(2) else
                        findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                }
            }
        }
        // "power" calls the DeviceEntity overload of deviceControl, which toggles that device and
        // not the gateway.
        deviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemMenuClick(tag: String, position: Int, value: DeviceEntity) {
                when (tag) {
                    "config" -> startActivity(Intent(this@GatewayInfoActivity, DeviceSetActivity::class.java).putExtra("extra", value.id))
                    "control" -> startActivity(DeviceUtils.getDeviceIntent(this@GatewayInfoActivity, value))
                    "power" -> deviceControl(value)
                }
            }
        })

        panelListAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<PanelEntity> {
            override fun onItemClick(position: Int, value: PanelEntity) {
                // A positive panelId opens the config screen for a known panel. Otherwise the add
                // screen is opened with the local row id.
                if (value.panelId != null && value.panelId > 0) {
                    startActivity(Intent(this@GatewayInfoActivity, PanelConfig2Activity::class.java).putExtra("extra", KeyPanelItem(value)))
                } else {
                    startActivity(Intent(this@GatewayInfoActivity, PanelAdd2Activity::class.java).putExtra("extra", value.id))
                }
            }

            override fun onItemMenuClick(tag: String, position: Int, panel: PanelEntity) {
                if (tag == "delete") {
                    val dialog = ConfirmDialog(this@GatewayInfoActivity, "是否删除" + panel.panelName + "？", DialogConfirmListener { isOk, _ ->
                        if (isOk) {
                            // The server delete is sent only for a positive panelId. The local
                            // removal below happens at once and does not wait for that response.
                            if (panel.panelId != null && panel.panelId > 0) {
                                val call = RetrofitUtils.debugApi.deletePanel(SPUtils.getInstance().getString("user_token")!!, panel.panelId)
                                enqueueCall(call, "delete")
                            }
                            panelData.remove(panel)
                            panelEntityDao.delete(panel)
                            panelListAdapter.notifyDataSetChanged()
                        }
                    })
                    dialog.show()
                }
            }
        })
    }

    /**
     * The adapters hold these list objects. The lists are only cleared and refilled in place here,
     * so notifyDataSetChanged always refers to the same data.
     */
    private var deviceData = ArrayList<DeviceEntity>()
    private lateinit var deviceAdapter: DeviceRecyclerAdapter
    lateinit var panelListAdapter: GatewayPanelListAdapter
    private var productMap = HashMap<String, ProductTypeEntity>()
    var panelData = ArrayList<PanelEntity>()
    /**
     * Keys are "address-channel". The map is never cleared during the activity's lifetime, so
     * entries added by reports survive a reload through showInitData.
     */
    private var addressMap = HashMap<String, DeviceEntity>()

    override fun showInitData() {
        // Cleared first, as cancelWaitView reloads the lists through here.
        deviceData.clear()
        panelData.clear()
        // gateway.id!! throws if the passed gateway has no id.
        val devices = HomeDbUtils.getGatewayDeviceData(deviceEntityDao, home.homeId, gateway.id!!)
        if (devices.isNotEmpty()) {
            deviceData.addAll(devices)
            deviceAdapter.notifyDataSetChanged()
            devices.forEach {
                addressMap[it.addr.toString() + "-" + it.channel] = it
            }
        }
        val panel = HomeDbUtils.getGatewayPanelData(panelEntityDao, home.homeId, gateway.id!!)
        if (panel.isNotEmpty()) {
            panelData.addAll(panel)
            panelListAdapter.notifyDataSetChanged()
        }
        if (deviceData.isEmpty()) findViewById<LoadingView>(R.id.loadingView).setLoadingState(2) else
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
    }

    /**
     * Power toggle: fn 1 with fv 1 when checkDevicePower returns false, otherwise fv 0. The
     * device's own st, si, addr, channel and brand are sent.
     */
    fun deviceControl(device: DeviceEntity) {
        SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)?.let {
            val deviceApi = RetrofitUtils.deviceApi
            val token = SPUtils.getInstance().getString("user_token")!!
            val control = DeviceControl("SH-COMPANY", it.deviceSn, device.st, device.si, 1, if (!DeviceUtils.checkDevicePower(device)) 1 else 0, device.addr, device.channel, device.brand)
            val call = deviceApi.deviceControl(token, control)
            enqueueCall(call, "control")
        }
    }

    /**
     * Failures only stop the loading indicator. No message is shown.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    /**
     * The loading view is set to state 1 while the countdown runs, and the button label switches
     * to "取消".
     */
    private fun showWaitView() {
        findViewById<TextView>(R.id.waitTime).visibility = View.VISIBLE
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(1)
        findViewById<TextView>(R.id.discoveryDevice).text = "取消"
        startCountDown()
    }

    /**
     * The thread is only paused, and its reference dropped, so startCountDown creates a new one
     * next time. times is reset only when a thread exists.
     */
    private fun cancelWaitView() {
        findViewById<TextView>(R.id.waitTime).visibility = View.GONE
        findViewById<TextView>(R.id.discoveryDevice).text = "添加"
        timerThread?.let {
            it.pauseThread()
            timerThread = null
            times = 0
        }
        showInitData()
    }

    /**
     * times must be set before the first tick, or timerGetToken would see 0 and end the wait at
     * once.
     */
    private fun startCountDown() {
        times = 240
        // A thread left paused by cancelWaitView is cleared to null, so a new one is created.
        if (timerThread == null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread?.resumeThread()
        }
    }

    /**
     * This is called once per handler tick. While times is above zero it only updates the label.
     */
    private fun timerGetToken() {
        if (times > 0) {
            // Post-decrement shows the current value first. Starting at 240, this shows 240 down
            // to 1, and the tick after that ends the wait.
            findViewById<TextView>(R.id.waitTime).text = "剩余" + times-- + "秒"
        } else {
            // A countdown that runs out ends the wait as a cancel does: the label reads "添加"
            // again and the next tap starts a new discovery.
            cancelWaitView()
        }
    }

    /**
     * The timer thread is paused and dropped before the activity is destroyed.
     */
    override fun onDestroy() {
        timerThread?.let {
            it.pauseThread()
            timerThread = null
        }
        super.onDestroy()
    }
}
