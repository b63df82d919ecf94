/*
 * Shows one home's details and serves as the hub for configuring it: eight menu tiles open
 * per-home editors and nine bottom actions run sync or device tools. setLayout reads the home from
 * shared preferences, fetches and caches the port config once, starts the keep service, and either
 * downloads the cloud profile or asks first when local rooms or devices exist. Every network call
 * goes through enqueueCall with a string tag, and onApiResponseSuccess or onApiResponseError
 * branches on that tag. Once the service connects it gets the home JSON and a network callback
 * starts sending it discovery or lost messages. An upload shows a 60-second countdown dialog that
 * closes on the service's device-list reply, on timeout or on an API error.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.TextView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HomePortConfig
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.response.HomeProfile
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.HomeMenu
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.service.InitStateService
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.ui.adapter.HomeBottomAdapter
import com.ixrario.smart.dev.ui.adapter.HomeMenuAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.ui.widget.UnScrollGridView
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.StatusBarUtils

/**
 * 房屋信息配置页面
 */
class HomeInfoActivity : BaseActivity() {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so the three
     * values must stay distinct.
     */
    private val getHomeName = 1
    private val transferHome = 2
    private val updateHomeSn = 3
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * Read from the "home_info" preference in setLayout and read again after the
     * device-replacement screen returns OK, so it can change while the page is open.
     */
    private lateinit var homeInfo: HomeBean

    /**
     * Both are created only by startCountTimer, which is why endCountTimer checks isInitialized
     * before touching them.
     */
    private lateinit var countTimer: CountDownTimer
    private lateinit var loadingWindow: LoadingDialog

    /**
     * The order is load-bearing: the menuList click handler maps grid position 0..7 straight to an
     * activity, so inserting or reordering an entry changes where a tile navigates.
     */
    private val menuData: ArrayList<HomeMenu> = arrayListOf(
        HomeMenu(R.mipmap.ic_menu_cozy, "房间管理"),
        HomeMenu(R.mipmap.ic_menu_lamp, "设备管理"),
        HomeMenu(R.mipmap.ic_menu_rest, "场景管理"),
        HomeMenu(R.mipmap.ic_menu_rhythm, "联动管理"),
        HomeMenu(R.mipmap.air_switch, "面板配置"),
        HomeMenu(R.mipmap.line_induction, "子网关"),
        HomeMenu(R.mipmap.ic_menu_lamp, "其他设备"),
        HomeMenu(R.mipmap.ic_menu_defence, "安防报警")
    )

    /**
     * Same rule as menuData: positions 0..8 are handled by index in the uploadList click handler.
     */
    private val bottom: ArrayList<String> = arrayListOf(
        "下载云端数据",
        "上传本地数据",
        "修改设备地址",
        "设置窗帘通道",
        "传感器配置",
        "主机端口配置",
        "更换房屋设备",
        "远程锁机",
        "485指令发送"
    )

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home_info)
        StatusBarUtils.translucentStatusBar(this)
        marginStateBarHeight(findViewById(R.id.navLayout))
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // Assumes "home_info" was stored before this page opened; a null result makes the cast to
        // the non-null HomeBean throw.
        homeInfo = SPUtils.instance.getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        findViewById<TextView>(R.id.homeName).text = homeInfo.homeNo
        findViewById<TextViewPlus>(R.id.deviceSn).text = homeInfo.deviceSn
        findViewById<TextViewPlus>(R.id.homeAddress).text = homeInfo.city
        findViewById<UnScrollGridView>(R.id.menuList).adapter = HomeMenuAdapter(this, menuData)
        findViewById<UnScrollGridView>(R.id.uploadList).adapter = HomeBottomAdapter(this, bottom)
        // The port config is cached under "homeId" plus the id, e.g. id 42 gives key "homeId42",
        // and the request goes out only while that key is empty; the "config" success branch fills
        // it.
        if (TextUtils.isEmpty(SPUtils.instance.getString("homeId${homeInfo.homeId}"))) {
            // 获取端口配置
            enqueueCall(SPUtils.instance.getString("user_token")?.let { token ->
                RetrofitUtils.debugApi.getPortConfig(token, homeInfo.homeId)
            }, "config")
        }
        // Binding finishes asynchronously in onKeepServiceConnected, where the home is sent to the
        // service and network monitoring starts.
        startKeepService()
        // With no local rooms or devices the profile downloads silently; otherwise the user
        // confirms first, because the download overwrites the local data.
        if (!checkLocalData(homeInfo.homeId)) {
            getHomeProfile(homeInfo.homeId)
        } else {
            val dialog = ConfirmDialog(
                this,
                "同步会将云端数据覆盖本地数据，请确保云端数据是最新版本！",
                object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            getHomeProfile(homeInfo.homeId)
                        } else {
                            // Keeping local data means the numbering in IncreaseId must be seeded
                            // from the stored maximums before InitStateService runs; the download
                            // path does not call this.
                            setHomeRecentId(homeInfo.homeId)//更新静态变量
                            refreshState()
                        }
                    }
                })
            dialog.show()
        }
    }

    /**
     * 获取当前存在的最大SI和Node
     */
    private fun setHomeRecentId(homeId: Long) {
        // Takes the largest SI among this home's devices; homeId is a Long, so only digits go into
        // the SQL text, and MAX over no rows still yields a single row.
        val deviceQuery = "SELECT MAX(d.SI) FROM DEVICE_ENTITY d  WHERE d.HOME_ID = $homeId "
        val deviceCursor = DbManager.getReadableDatabase(this).rawQuery(deviceQuery, null)
        if (deviceCursor.moveToFirst()) {
            // Passes that maximum to IncreaseId.recentSi; the room query below does the same for
            // NODE through recentNode.
            IncreaseId.recentSi(deviceCursor.getInt(0))
        }
        // Each cursor is closed right after its single read, before the next query opens another.
        deviceCursor.close()
        val roomQuery = "SELECT MAX(r.NODE) FROM ROOM_ENTITY r  WHERE r.HOME_ID = $homeId "
        val roomCursor = DbManager.getReadableDatabase(this).rawQuery(roomQuery, null)
        if (roomCursor.moveToFirst()) {
            IncreaseId.recentNode(roomCursor.getLong(0))
        }
        roomCursor.close()
    }

    override fun onKeepServiceConnected() {
        // The whole HomeBean goes to the service as JSON; the same message is sent again after the
        // device serial changes.
        sendToService("mq_topic", gson.toJson(homeInfo))
        // Wi-Fi changes ask the service for discovery (or tell it the LAN is lost) once it knows the home.
        monitorWifiChange()
    }

    override fun serviceResponse(type: String, response: String) {
        // Type strings come from the keep service; any type other than these two is ignored.
        when (type) {
            "net_type" -> {
                // Any response other than "intranet" clears the label rather than leaving a stale
                // state.
                findViewById<TextView>(R.id.hostState).text =
                    if ("intranet" == response) "内网状态" else ""
            }
            "Back" -> {
                val value = gson.fromJson(response, BackValue::class.java)
                // Only the device-list acknowledgement ends the upload countdown; code 0 is
                // reported as success and any other code as failure.
                if (value.control == "device-list") {
                    toast(if (value.code == 0) "同步成功" else "同步失败")
                    endCountTimer()
                }
            }
        }
    }

    override fun addViewListener() {
        findViewById<TextViewPlus>(R.id.navBack).setOnClickListener(listener)
        findViewById<TextView>(R.id.homeName).setOnClickListener(listener)
        findViewById<TextViewPlus>(R.id.homeAddress).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.deleteIcon).setOnClickListener(listener)
        findViewById<TextView>(R.id.handover).setOnClickListener(listener)
        // Every menu entry opens its editor with the current homeInfo as the "extra" extra; an
        // unknown position does nothing.
        findViewById<UnScrollGridView>(R.id.menuList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            RoomConfigActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    1 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            DeviceListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    2 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            SceneListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    3 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            AutoListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    4 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            PanelListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    5 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            GatewayListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    6 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            KnxDeviceListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    7 -> startActivity(
                        Intent(
                            this@HomeInfoActivity,
                            SecurityListActivity::class.java
                        ).putExtra("extra", homeInfo)
                    )
                    else -> {
                    }
                }
            }
        findViewById<UnScrollGridView>(R.id.uploadList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> {
                        // The wipe warning is shown only when this home already has local rooms or
                        // devices; otherwise the download runs directly.
                        if (checkLocalData(homeInfo.homeId)) {
                            val dialog = ConfirmDialog(
                                this@HomeInfoActivity,
                                "下载云端数据将清空本地房屋配置信息？",
                                object : DialogConfirmListener {
                                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                                        if (result) {
                                            getHomeProfile(homeInfo.homeId)
                                        }
                                    }
                                })
                            dialog.show()
                        } else {
                            getHomeProfile(homeInfo.homeId)
                        }
                    }
                    1 -> {
                        uploadDevices()
                    }
                    2 -> {
                        startActivity(Intent(this@HomeInfoActivity, ChangeAddressActivity::class.java))
                    }
                    3 -> {
                        startActivity(Intent(this@HomeInfoActivity, ChangeChannelActivity::class.java))
                    }
                    4 -> {
                        startActivity(Intent(this@HomeInfoActivity, SensorConfigActivity::class.java))
                    }
                    5 -> {
                        startActivity(Intent(this@HomeInfoActivity, Port485Activity::class.java))
                    }
                    6 -> {
                        // Started for a result so the updateHomeSn branch can reload homeInfo and
                        // refresh the serial shown.
                        val it = Intent(this@HomeInfoActivity, HomeSnwActivity::class.java)
                        startActivityForResult(it, updateHomeSn)
                    }
                    7 -> {
                        startActivity(Intent(this@HomeInfoActivity, HostLockActivity::class.java))
                    }
                    8 -> {
                        startActivity(Intent(this@HomeInfoActivity, Send485Activity::class.java))
                    }
                    else -> {
                    }
                }
            }
    }

    //上传本地数据
    private fun uploadDevices() {
        // When nothing qualifies for upload, the action turns into an offer to clear the cloud
        // devices instead of sending an empty list.
        val list = HomeDbUtils.getUploadDevices(deviceEntityDao, homeInfo.homeId)
        if (list.isEmpty()) {
            val confirmDialog =
                ConfirmDialog(this, "是否清空云端设备数据？", object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            enqueueCall(
                                SPUtils.instance.getString("user_token")?.let { token ->
                                    RetrofitUtils.debugApi.clearHomeDevice(token, homeInfo.homeId)
                                },
                                "clear"
                            )
                        }
                    }
                })
            confirmDialog.show()
        } else {
            LogUtils.error("上传：${list.size}")
            enqueueCall(
                SPUtils.instance.getString("user_token")?.let { token ->
                    RetrofitUtils.debugApi.uploadHomeDevice(
                        token,
                        list
                    )
                }, "upload"
            )
            // The countdown dialog stays up until the service replies with device-list, the 60
            // seconds run out, or the API reports an error.
            startCountTimer()
        }
    }

    private fun startCountTimer() {
        // One non-cancelable dialog is reused across uploads, so the user cannot dismiss it while
        // a sync is running.
        if (!::loadingWindow.isInitialized) {
            loadingWindow = LoadingDialog(this)
            loadingWindow.setCancelable(false)
        }
        loadingWindow.setMessage("设备同步中...")
        loadingWindow.show()
        // 60000 ms in total with a tick every 1000 ms; at 45000 ms left the Long division gives
        // 45, so the message ends in "45S".
        countTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                loadingWindow.setMessage("设备同步中..." + millisUntilFinished / 1000 + "S")
            }

            override fun onFinish() {
                endCountTimer()
            }
        }
        countTimer.start()
    }

    /**
     * Safe to call before any upload, such as from onDestroy or a service reply, because each
     * member is checked first.
     */
    private fun endCountTimer() {
        if (::countTimer.isInitialized)
            countTimer.cancel()
        if (::loadingWindow.isInitialized)
            loadingWindow.dismiss()
    }

    /**
     * 点击listener
     */
    private val listener = View.OnClickListener {
        // The keyboard is hidden before any click is handled, so it never stays open over the next
        // screen.
        CommonUtils.hideSoftInput(this@HomeInfoActivity, this@HomeInfoActivity.currentFocus)
        when (it.id) {
            R.id.navBack -> finish()
            R.id.homeName -> {
                val intent = Intent(this@HomeInfoActivity, InputEditActivity::class.java)
                intent.putExtra("extra", InputExtra("房屋编号", "请输入房屋编号", homeInfo.homeNo))
                // The edited number comes back under the "result" extra and is handled by the
                // getHomeName branch of onActivityResult.
                startActivityForResult(intent, getHomeName)
            }
            R.id.homeAddress -> {

            }
            R.id.handover -> {
                startActivityForResult(
                    Intent(
                        this@HomeInfoActivity,
                        HomeTransferActivity::class.java
                    ), transferHome
                )
            }
            // On confirm only the cloud delete is requested; the local rows are removed and the
            // page closes in the "delete" success branch.
            R.id.deleteIcon -> {
                val dialog = ConfirmDialog(
                    this@HomeInfoActivity,
                    "是否删除该房屋？",
                    "将清空配置数据且无法恢复",
                    object : DialogConfirmListener {
                        override fun onDialogConfirm(result: Boolean, value: Any?) {
                            if (result) {
                                val token = SPUtils.instance.getString("user_token")
                                enqueueCall(
                                    token?.let {
                                        RetrofitUtils.debugApi.deleteHome(
                                            it,
                                            homeInfo.homeId
                                        )
                                    }, "delete"
                                )
                            }
                        }
                    })
                dialog.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled or failed results fall through with no change to homeInfo or the views.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == getHomeName) {
                data?.getStringExtra("result")?.let {
                    // An unchanged number sends no request; a changed one updates the label and
                    // homeInfo before the server answers, and the "update" branch only shows the
                    // message.
                    if (it != homeInfo.homeNo) {
                        findViewById<TextView>(R.id.homeName).text = it
                        homeInfo.homeNo = it
                        updateInfo(UpdateParam(homeInfo.homeId, "homeNo", it))
                    }
                }
            } else if (requestCode == transferHome) {
                // A successful transfer closes this page.
                finish()
            } else if (requestCode == updateHomeSn) {
                homeInfo =
                    SPUtils.instance.getJsonInfo("home_info", HomeBean::class.java) as HomeBean
                findViewById<TextViewPlus>(R.id.deviceSn).text = homeInfo.deviceSn
                sendToService("mq_topic", gson.toJson(homeInfo))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * 房屋信息更新
     */
    private fun updateInfo(param: UpdateParam) {
        // The loading indicator is cleared either by the "update" success branch or by
        // onApiResponseError.
        showLoading()
        val token = SPUtils.instance.getString("user_token")
        enqueueCall(token?.let {
            RetrofitUtils.homeApi.updateHomeInfo(it, param)
        }, "update")
    }

    //判断是否为新房
    private fun checkLocalData(homeId: Long): Boolean {
        // Rooms and devices are counted together, so 0 rooms and 3 devices gives 3 and counts as
        // existing data; only both at zero marks a new home.
        var roomNum = roomEntityDao.queryBuilder()
            .where(RoomEntityDao.Properties.HomeId.eq(homeId))
            .count()
        roomNum += deviceEntityDao.queryBuilder()
            .where(DeviceEntityDao.Properties.HomeId.eq(homeId))
            .count()
        return roomNum > 0
    }

    //下载房屋数据
    private fun getHomeProfile(homeId: Long) {
        // Loading is dismissed by the "profile" branch in either the success or the error handler.
        showLoading()
        enqueueCall(SPUtils.instance.getString("user_token")?.let { token ->
            RetrofitUtils.debugApi.getHomeProfile(token, homeId)
        }, "profile")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "delete" -> {
                toast(msg)
                // Local rooms and devices for the home are removed only after the server confirms
                // the delete.
                HomeDbUtils.deleteHomeData(roomEntityDao, deviceEntityDao, homeInfo.homeId)
                finish()
            }
            "profile" -> {
                dismissLoading()
                // The "device_change" marker is removed before the downloaded devices and rooms
                // replace the local ones.
                SPUtils.instance.removeKey("device_change")
                val profile = gson.fromJson(data, HomeProfile::class.java)
                // The raw device list is written to the log only when external cache storage is
                // available.
                externalCacheDir?.let {
                    LogUtils.saveLogInfo(it, gson.toJson(profile.devices))
                }
                HomeDbUtils.saveDeviceData(deviceEntityDao, homeInfo.homeId, profile.devices)
                HomeDbUtils.saveRoomData(roomEntityDao, homeInfo.homeId, profile.rooms)
                // The status service starts only after both tables hold the downloaded data.
                refreshState()
            }
            "upload" -> {
                // After a successful upload the time is stored and the profile downloaded again,
                // so the local tables match what the cloud now holds.
                SPUtils.instance.setLong("device_upload", System.currentTimeMillis())
                getHomeProfile(homeInfo.homeId)
            }
            "clear" -> {
                toast(msg)
                SPUtils.instance.setLong("device_upload", System.currentTimeMillis())
                // Clearing removes only this home's devices from the local table; its rooms stay.
                val deleteQuery = deviceEntityDao.queryBuilder()
                    .where(DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
                    .buildDelete()
                deleteQuery.executeDeleteWithoutDetachingEntities()
            }
            "update" -> {
                dismissLoading()
                toast(msg)
            }
            "config" -> {
                dismissLoading()
                // A null portConfig caches nothing, so the config request repeats the next time
                // the page opens.
                gson.fromJson(data, HomePortConfig::class.java).portConfig?.let {
                    SPUtils.instance.setString("homeId${homeInfo.homeId}", it)
                }
            }
        }
    }

    private fun refreshState() {
        // InitStateService receives homeInfo as "extra"; it runs after a download and when the
        // user keeps local data.
        startService(
            Intent(
                this@HomeInfoActivity,
                InitStateService::class.java
            ).putExtra("extra", homeInfo)
        )
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // Both the generic loading view and the upload dialog are dismissed for any failed tag,
        // though the countdown itself keeps running until it finishes.
        dismissLoading()
        if (::loadingWindow.isInitialized) loadingWindow.dismiss()
        when (tag) {
            "upload" -> {
                toast(msg)
                // Even after a failed upload the cloud profile is downloaded again, so the local
                // data reflects the server.
                getHomeProfile(homeInfo.homeId)
            }
            "profile" -> {
                toast(msg)
            }
        }
    }


    //监听网络变化
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Registered only after the service connects, so the discovery and lost messages have a
     * receiver; onDestroy unregisters it.
     */
    private fun monitorWifiChange() {
        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.requestNetwork(NetworkRequest.Builder().build(), netWorkCallBack)
    }
    /**
     * netStr holds the identity of the last network handled, and isWifi is what changeNetConnect
     * reads.
     */
    private var netStr: String? = null
    private var isWifi = false
    private var isNet = true
    private var autoLan = true
    private val netWorkCallBack = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // && binds tighter than ||, so the first callback always passes and later ones only
            // when the network object differs, e.g. capability updates on the same network are
            // skipped while a new network is handled.
            if (TextUtils.isEmpty(netStr) || netStr != network.toString() && autoLan) {
                netStr = network.toString()
                isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                isNet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                changeNetConnect()
            }
        }
    }

    private fun changeNetConnect() {
        // Discovery is requested only on Wi-Fi with a local IP address; anything else, including
        // Wi-Fi without an address, sends "udp_lost".
        if (isWifi && !TextUtils.isEmpty(CommonUtils.getLocalIpAddress())) {
            sendToService("udp_discovery", "")
        } else {
            sendToService("udp_lost", "")
        }
    }

    override fun onDestroy() {
        // The guard covers a page closed before the service connected, when no callback was ever
        // registered.
        if (::connectivityManager.isInitialized)
            connectivityManager.unregisterNetworkCallback(netWorkCallBack)
        endCountTimer()
        super.onDestroy()
    }
}
