/*
 * Shows one home's devices from the local database in a two-column grid and lets the user hide,
 * show, power-toggle, delete, copy, paste and upload them. The list is filtered by the room picked
 * in the left floor list or one of three radio buttons, and then by an optional product-type node.
 * setLayout wires the DAOs and adapters, addViewListener and listener route clicks, and
 * getDeviceData and refreshDeviceState rebuild the shared deviceData list with the same query and
 * filter. Network calls go through enqueueCall under string tags that onApiResponseSuccess and
 * onApiResponseError dispatch on. A successful "device-list" Back message from the service ends
 * the upload countdown and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.service.InitStateService
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.ui.adapter.DeviceCheckRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.DeviceListRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ProductTypeDialog
import com.ixrario.smart.dev.ui.widget.ProductTypeListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlipLoadLayout
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

import java.util.Date
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class DeviceListActivity: BaseActivity() {

    /**
     * Home passed in as the "extra" parcelable; setLayout throws if it is absent, and every query
     * below force-unwraps its homeId.
     */
    private lateinit var homeInfo: HomeBean
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    private lateinit var deviceAdapter: DeviceListRecyclerAdapter
    private lateinit var deviceCheckAdapter: DeviceCheckRecyclerAdapter
    private lateinit var leftFloorAdapter: LeftFloorAdapter

    /**
     * The one list that both grid adapters read; it is cleared and refilled in place, so
     * notifyDataSetChanged on either adapter shows the same rows whichever one is attached.
     */
    private val deviceData = ArrayList<DeviceEntity>()
    private val floorData = ArrayList<FloorRoom>()
    private lateinit var productTypeDialog: ProductTypeDialog
    /**
     * Null means no type filter. A node with parentId 0 acts as a group and matches devices whose
     * typeId equals any child id; any other node matches only its own id.
     */
    private var productTypeNode: ProductTypeNode? = null
    /**
     * Selected room, or null when the noAssign, hidden or all radio button decides the query
     * instead; also the target room for pasted copies.
     */
    private var nowRoom: RoomEntity? = null
    /**
     * Room-list radio button that is currently checked; it is kept so it can be unchecked by hand,
     * because it is not part of typeGroup.
     */
    private var selectView: RadioButton? = null
    /**
     * Pending delayed refresh; delayRefreshData keeps at most one at a time.
     */
    private var showTimer: Timer? = null
    /**
     * Only assigned by startCountTimer, which is why endCountTimer checks isInitialized before
     * cancelling.
     */
    private lateinit var countTimer: CountDownTimer

    /**
     * Clipboard for paste; listCopy replaces it, listDone clears it, and it survives room changes
     * so devices can be pasted into another room.
     */
    private val copyDevices = ArrayList<DeviceEntity>()

    /**
     * Zero-based index of the last loaded page; limit below is the page size.
     */
    private var page = 0
    private var limit = 50
    /**
     * Time of the last deviceControl call, 0 until the first one; the "power" branch of
     * serviceResponse measures reports against it.
     */
    var controlTime = 0L

    /**
     * DAOs and adapters must exist before getRoomData, which notifies leftFloorAdapter. The title
     * click runs checkUpload rather than closing at once, and the nav icon and right text share
     * listener.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_list)
        findViewById<TextViewPlus>(R.id.navTitle).text = "设备列表"
        findViewById<TextViewPlus>(R.id.navTitle).setOnClickListener {
            checkUpload()
        }
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("上传", listener)
        homeInfo = intent.getParcelableExtra("extra")!!
        val context: Context = this
        deviceEntityDao = DbManager.getDaoSession(context).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(context).roomEntityDao
        productTypeEntityDao = DbManager.getDaoSession(context).productTypeEntityDao
        // Both adapters get the same deviceData instance, so switching adapters in edit mode needs
        // no copy.
        deviceAdapter = DeviceListRecyclerAdapter(context, deviceData)
        deviceCheckAdapter = DeviceCheckRecyclerAdapter(context, deviceData)
        findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
        findViewById<RecyclerView>(R.id.deviceList).layoutManager = GridLayoutManager(context, 2)
        leftFloorAdapter = LeftFloorAdapter(context, floorData)
        findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter
        startKeepService()
        getRoomData()
    }

    /**
     * Types not listed here are ignored.
     */
    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "Back" -> {
                val backValue = gson.fromJson(response, BackValue::class.java)
                // Only a Back for "device-list" counts. Code 0 toasts success and closes the
                // screen via endCountTimer(true); any other code dismisses the loading view and
                // stays.
                if (backValue.control == "device-list") {
                    toast(if (backValue.code == 0) "同步成功" else "同步失败")
                    endCountTimer(backValue.code == 0)
                }
            }
            "udp_control" -> {
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
            }
            "power" -> {
                // A state report right after a local control command is refreshed with a delay
                val timeMillis = System.currentTimeMillis()
                // With controlTime 10000, a report at 11500 differs by 1500, which is not above
                // 2000, so it is deferred; a report at 12500 refreshes at once. abs also covers a
                // clock set backwards.
                if (controlTime == 0L || (abs(timeMillis - controlTime) > 2000)) {
                    refreshDeviceState()
                }else {
                    delayRefreshData()
                }
            }
            "net_type" -> {
                // isIntra decides whether deviceControl sends over UDP through the service or
                // through the cloud API.
                isIntra = "intranet" == response
            }
        }
    }

    /**
     * Replaces any pending delayed refresh with one that fires one second from now, so a burst of
     * reports inside that window yields a single refresh after the last one.
     */
    private fun delayRefreshData() {
        showTimer?.cancel()
        showTimer = null
        val timer = Timer()
        showTimer = timer
        val time = Date(System.currentTimeMillis() + 1000)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling lets this Timer's background thread end after its single task; the
                // refresh is posted to the UI thread because it touches views.
                timer.cancel()
                runOnUiThread {
                    // Clear showTimer only if it still points at this timer; a newer timer
                    // scheduled meanwhile must stay referenced so it can be cancelled.
                    if (showTimer === timer) showTimer = null
                    refreshDeviceState()
                }
            }
        }, time)
    }

    /**
     * Builds a new entity from the source's descriptive and addressing fields; id, power, hide and
     * flag are not copied. With a null room, roomId and roomName keep the entity defaults.
     */
    private fun copyDevice(device: DeviceEntity, room: RoomEntity?): DeviceEntity {
        val copyDevice = DeviceEntity()
        copyDevice.homeId = device.homeId
        copyDevice.productId = device.productId
        copyDevice.typeId = device.typeId
        copyDevice.name = device.name
        copyDevice.imageIcon = device.imageIcon
        copyDevice.imageIcon2 = device.imageIcon2
        copyDevice.type = device.type
        if (room != null) {
            copyDevice.roomId = room.roomId
            copyDevice.roomName =  room.name
        }
        copyDevice.st = device.st
        // Each copy gets its own si from IncreaseId, while st, addr, channel and brand still match
        // the source device.
        copyDevice.si = IncreaseId.getNextSi()
        copyDevice.brand= device.brand
        copyDevice.addr = device.addr
        copyDevice.channel = device.channel
        return copyDevice
    }

    /**
     * Reloads the selected ids from the database, limited to the current home, and replaces the
     * clipboard; the toast appears even when nothing matched.
     */
    private fun copyDevices(set: HashSet<Long>) {
        copyDevices.clear()
        val queryBuilder = deviceEntityDao.queryBuilder()
        queryBuilder.where(DeviceEntityDao.Properties.Id.`in`(set),
            DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
        val devices = queryBuilder.list()
        if (devices != null) {
            copyDevices.addAll(devices)
        }
        toast("已复制")
    }

    /**
     * Marks rows with flag -1 and updates them instead of removing them; the home condition keeps
     * ids from another home untouched.
     */
    private fun deleteDevices(set: HashSet<Long>) {
        val queryBuilder = deviceEntityDao.queryBuilder()
        queryBuilder.where(DeviceEntityDao.Properties.Id.`in`(set),
            DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
        val devices = queryBuilder.list()
        if (devices != null) {
            devices.forEach { it.flag = -1 }
            deviceEntityDao.updateInTx(devices)
        }
    }

    /**
     * An empty upload set is read as a request to clear the cloud copy, after confirmation;
     * otherwise the list is uploaded and the countdown starts. Replies arrive under the tags
     * "clear" and "upload".
     */
    private fun uploadDevices() {
        val uploadDevices = HomeDbUtils.getUploadDevices(deviceEntityDao, homeInfo.homeId!!)
        if (uploadDevices.isEmpty()) {
            ConfirmDialog(this, "是否清空云端设备数据？", object: DialogConfirmListener {
                override fun onDialogConfirm(confirm: Boolean, data: Any?) {
                    if (confirm) {
                        // The call is null when no user_token is stored; enqueueCall receives it
                        // as is.
                        val call = SPUtils.getInstance().getString("user_token")?.let {
                            RetrofitUtils.debugApi.clearHomeDevice(it, homeInfo.homeId!!)
                        }
                        enqueueCall(call, "clear")
                    }
                }
            }).show()
        }else {
            LogUtils.error("上传：${uploadDevices.size}")
            val call = SPUtils.getInstance().getString("user_token")?.let {
                RetrofitUtils.debugApi.uploadHomeDevice(it, uploadDevices)
            }
            enqueueCall(call, "upload")
            startCountTimer()
        }
    }

    /**
     * Gives the upload ten seconds; onTick does nothing, and onFinish dismisses the loading view
     * without closing the screen. A successful Back message before then cancels the timer and
     * finishes.
     */
    private fun startCountTimer() {
        showLoading(false, "设备同步中")
        countTimer = object : CountDownTimer(10000, 1000) {
            override fun onTick(longTime: Long) {
            }
            override fun onFinish() {
                endCountTimer(false)
            }
        }
        countTimer.start()
    }

    /**
     * Shared end path for the countdown: it is used on timeout with false and on a Back reply with
     * its success flag.
     */
    private fun endCountTimer(needFinish :Boolean) {
        if (::countTimer.isInitialized) countTimer.cancel()
        dismissLoading()
        if (needFinish) {
            finish()
        }
    }

    /**
     * Selecting the group "全部" clears the filter and resets the button label. Selecting "全部"
     * inside a group filters by the whole group, so every child type matches; any other node
     * filters by that leaf. Each choice reloads from page 0.
     */
    override fun showInitData() {
        val context: Context = this
        val products = HomeDbUtils.getProductTypeData(productTypeEntityDao)
        productTypeDialog = ProductTypeDialog(context, products, object : ProductTypeListener{
            override fun onProductTypeSelect(group: ProductTypeNode, node: ProductTypeNode) {
                if (group.typeName == "全部") {
                    findViewById<Button>(R.id.productFilter).text = "产品类型"
                    productTypeNode = null
                }else{
                    if (node.typeName == "全部") {
                        findViewById<Button>(R.id.productFilter).text = group.typeName
                        productTypeNode = group
                    }else {
                        findViewById<Button>(R.id.productFilter).text = node.typeName
                        productTypeNode = node
                    }
                }
                getDeviceData(false)
            }
        })
    }

    /**
     * Refreshes on return from ConfigDeviceActivity or DeviceSetActivity, keeping every page
     * already loaded.
     */
    override fun onResume() {
        super.onResume()
        refreshDeviceState()
    }

    /**
     * Rebuilds the left list in place, since leftFloorAdapter holds floorData itself.
     */
    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId!!))
        leftFloorAdapter.notifyDataSetChanged()
    }

    /**
     * Dispatches by comparing the clicked id with the ids of the found views, and hides the soft
     * keyboard first.
     */
    private val listener: View.OnClickListener = View.OnClickListener {
        CommonUtils.hideSoftInput(this@DeviceListActivity, currentFocus)
        when(it.id) {
            findViewById<ImageButton>(R.id.navIcon).id -> {
                val intent = Intent(this@DeviceListActivity, ConfigDeviceActivity::class.java)
                // A room id is passed only when a room is selected.
                if (nowRoom != null) intent.putExtra("extra", nowRoom!!.roomId)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.navRight).id -> {
                uploadDevices()
            }
            findViewById<Button>(R.id.productFilter).id -> {
                // The dialog exists only after showInitData has run.
                if (::productTypeDialog.isInitialized) productTypeDialog.show()
            }
            // Edit mode swaps the grid to the checkbox adapter over the same rows; listDone swaps
            // back and drops both the selection and the clipboard.
            findViewById<TextView>(R.id.listEdit).id -> {
                findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.deviceList).adapter = deviceCheckAdapter
            }
            findViewById<TextView>(R.id.listDone).id -> {
                findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                deviceCheckAdapter.selectSet.clear()
                copyDevices.clear()
                findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
            }
            findViewById<TextView>(R.id.listDel).id -> {
                if (deviceCheckAdapter.selectSet.isEmpty()) {
                    toast("请选择设备")
                }else {
                    ConfirmDialog(this@DeviceListActivity, "是否删除选中设备？",
                        object: DialogConfirmListener {
                            override fun onDialogConfirm(confirm: Boolean, data: Any?) {
                                if (confirm) {
                                    // The selection is cleared after deleting, and the
                                    // device_change stamp makes checkUpload offer an upload on
                                    // exit.
                                    deleteDevices(deviceCheckAdapter.selectSet)
                                    deviceCheckAdapter.selectSet.clear()
                                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                                    getDeviceData(false)
                                    toast("删除成功")
                                }
                            }
                        }).show()
                }
            }
            findViewById<TextView>(R.id.listCopy).id -> {
                if (deviceCheckAdapter.selectSet.isEmpty()) {
                    toast("请选择设备")
                }else{
                    copyDevices(deviceCheckAdapter.selectSet)
                }
            }
            findViewById<TextView>(R.id.listPaste).id -> {
                if (copyDevices.isEmpty()) {
                    toast("请先复制设备")
                }else {
                    val devices = ArrayList<DeviceEntity>()
                    copyDevices.forEach {
                        // Each paste inserts fresh copies into nowRoom, so pasting twice creates
                        // two sets of rows.
                        val device = copyDevice(it, nowRoom)
                        devices.add(device)
                    }
                    deviceEntityDao.saveInTx(devices)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    getDeviceData(false)
                    toast("粘贴成功")
                }
            }
        }
    }

    /**
     * Choosing noAssign, hidden or all drops the room selection; getDeviceData then picks the
     * query from whichever button is checked.
     */
    fun onViewClick(view: View) {
        when(view.id) {
            R.id.noAssign,
            R.id.hidden,
            R.id.all -> {
                selectView?.isChecked = false
                selectView = null
                nowRoom = null
                getDeviceData(false)
            }
        }
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.productFilter).setOnClickListener(listener)
        findViewById<TextView>(R.id.listEdit).setOnClickListener(listener)
        findViewById<TextView>(R.id.listDone).setOnClickListener(listener)
        findViewById<TextView>(R.id.listDel).setOnClickListener(listener)
        findViewById<TextView>(R.id.listCopy).setOnClickListener(listener)
        findViewById<TextView>(R.id.listPaste).setOnClickListener(listener)
        // Pull to refresh reloads from page 0, and loading more appends the next page.
        findViewById<SlipLoadLayout>(R.id.slipLoadLayout).setOnRefreshListener(object : SlipLoadLayout.OnRefreshListener {
            override fun onRefreshing() {
                getDeviceData(false)
            }
            override fun onLoadingMore() {
                getDeviceData(true)
            }
        })
        leftFloorAdapter.pickRoomListener = (object : PickRoomListener{
            // Unchecks the previous room button and clears typeGroup, so nowRoom alone decides the
            // query.
            override fun selectedItem(room: RoomEntity, view: RadioButton) {
                selectView?.isChecked = false
                selectView = view
                findViewById<RadioGroup>(R.id.typeGroup).clearCheck()
                nowRoom = room
                getDeviceData(false)
            }
        })
        deviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemMenuClick(type: String, pos: Int, data: DeviceEntity) {
                when(type) {
                    "config" -> {
                        startActivity(Intent(this@DeviceListActivity, DeviceSetActivity::class.java).putExtra("extra", data.id!!))
                    }
                    "show" -> {
                        // Only the hidden view is reloaded, because a shown device no longer
                        // belongs in it; "hide" saves without reloading.
                        data.hide = 0
                        deviceEntityDao.updateInTx(data)
                        if (findViewById<RadioButton>(R.id.hidden).isChecked) {
                            getDeviceData(false)
                        }
                    }
                    "hide" -> {
                        data.hide = 1
                        deviceEntityDao.updateInTx(data)
                    }
                    "power" -> {
                        // deviceControl must run before the local flip, because it derives the
                        // target from the current power: power 1 sends 0, and then the row shows
                        // 0.
                        if (DeviceUtils.hasPowerParam(data)) {
                            val power = if (data.power == 1) 0 else 1
                            deviceControl(data)
                            deviceData[pos].power = power
                            deviceAdapter.notifyDataSetChanged()
                        }
                    }
                    "control" -> {
                        startActivity(DeviceUtils.getDeviceIntent(this@DeviceListActivity ,data))
                    }
                }
            }
        })
    }

    /**
     * Stamps controlTime, then sends one command whose value is the inverse of device.power (1
     * gives 0, anything else gives 1). With isIntra it goes as a JSON list of one ControlBean to
     * the service; otherwise it goes to the cloud API with the deviceSn of the stored home_info.
     */
    fun deviceControl(device: DeviceEntity) {
        controlTime = System.currentTimeMillis()
        if (isIntra) {
            val list = ArrayList<ControlBean>()
            list.add(ControlBean(device.st,
                device.si, 1, if (device.power==1) 0 else 1, device.addr, device.channel, device.brand))
            val msg = gson.toJson(list)
            sendToService("udp_control", msg)
        }else{
            val homeBean = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
            // Without a stored home_info nothing is sent, although controlTime has already been
            // set.
            if (homeBean != null) {
                enqueueCall(RetrofitUtils.deviceApi.deviceControl(SPUtils.getInstance().getString("user_token")!!,
                    DeviceControl("SH-COMPANY", homeBean.deviceSn, device.st, device.si,
                        1, if (device.power==1) 0 else 1, device.addr, device.channel, device.brand)), "control")
            }
        }
    }

    /**
     * Uses the same query and type filter as getDeviceData, but refills pages 0 through page so
     * that state reports and onResume keep everything already loaded.
     */
    private fun refreshDeviceState() {
        deviceData.clear()
        val data= ArrayList<DeviceEntity>()
        val orgins= ArrayList<DeviceEntity>()
        if (nowRoom == null) {
            if (findViewById<RadioButton>(R.id.noAssign).isChecked) {
                orgins.addAll(HomeDbUtils.getHomeDeviceNoAssign(deviceEntityDao, homeInfo.homeId!!, 0))
            }else if (findViewById<RadioButton>(R.id.hidden).isChecked) {
                orgins.addAll(HomeDbUtils.getHomeDeviceHidden(deviceEntityDao, homeInfo.homeId!!, 0))
            }else {
                orgins.addAll(HomeDbUtils.getHomeDevice(deviceEntityDao, homeInfo.homeId!!, 0))
            }
        }else {
            orgins.addAll(HomeDbUtils.getHomeRoomDevice(deviceEntityDao, homeInfo.homeId!!, nowRoom!!.roomId, 0))
        }
        // Example: a group with parentId 0 and children 5 and 6 keeps typeId 6; a node with
        // parentId 3 and id 7 keeps only typeId 7; a group with null children keeps nothing.
        if (productTypeNode != null) {
            orgins.forEach {
                if (productTypeNode!!.parentId != 0L) {
                    if (it.typeId == productTypeNode!!.id) data.add(it)
                } else {
                    productTypeNode!!.children?.forEach { child ->
                        if (it.typeId == child.id) data.add(it)
                    }
                }
            }
        }else {
            data.addAll(orgins)
        }
        // The local limit is the end of the page. this.limit is the page size. The list was
        // cleared, so every loaded page is refilled: page 1 with size 50 covers 0 until 100.
        val limit = limit*(page+1)
        for (pos in 0 until limit) {
            // Guards the end of the data: with 30 matches and a limit of 100, only indices 0 to 29
            // are added.
            if (pos in 0..(data.size-1)) {
                deviceData.add(data[pos])
            }
        }
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isEmpty()) 2 else 3)
        findViewById<SlipLoadLayout>(R.id.slipLoadLayout).onLoadingComplete(true)
        // More stays enabled only when every loaded page is full: at page 1, 100 rows allow more,
        // and 99 rows stop it.
        findViewById<SlipLoadLayout>(R.id.slipLoadLayout).setLoadingMore(deviceData.size >= (page+1)*(this.limit))
    }

    /**
     * more=true advances page and appends that page; false resets to page 0 and starts from an
     * empty list.
     */
    private fun getDeviceData(more: Boolean) {
        if (more) {
            page++
        }else {
            page=0
            deviceData.clear()
        }
        val data= ArrayList<DeviceEntity>()
        val orgins= ArrayList<DeviceEntity>()
        if (nowRoom == null) {
            if (findViewById<RadioButton>(R.id.noAssign).isChecked) {
                orgins.addAll(HomeDbUtils.getHomeDeviceNoAssign(deviceEntityDao, homeInfo.homeId!!, 0))
            }else if (findViewById<RadioButton>(R.id.hidden).isChecked) {
                orgins.addAll(HomeDbUtils.getHomeDeviceHidden(deviceEntityDao, homeInfo.homeId!!, 0))
            }else {
                orgins.addAll(HomeDbUtils.getHomeDevice(deviceEntityDao, homeInfo.homeId!!, 0))
            }
        }else {
            orgins.addAll(HomeDbUtils.getHomeRoomDevice(deviceEntityDao, homeInfo.homeId!!, nowRoom!!.roomId, 0))
        }
        if (productTypeNode != null) {
            orgins.forEach {
                if (productTypeNode!!.parentId != 0L) {
                    if (it.typeId == productTypeNode!!.id) data.add(it)
                } else {
                    productTypeNode!!.children?.forEach { child ->
                        if (it.typeId == child.id) data.add(it)
                    }
                }
            }
        }else {
            data.addAll(orgins)
        }
        val limit = limit*(page+1)
        // Only the new page's window is appended: page 2 with size 50 covers indices 100 until
        // 150, and the rows already shown stay.
        for (pos in page*this.limit until limit) {
            if (pos in 0..(data.size-1)) {
                deviceData.add(data[pos])
            }
        }
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isEmpty()) 2 else 3)
        findViewById<SlipLoadLayout>(R.id.slipLoadLayout).onLoadingComplete(true)
        findViewById<SlipLoadLayout>(R.id.slipLoadLayout).setLoadingMore(deviceData.size >= (page+1)*(this.limit))
    }

    /**
     * Fetches the home's device list from the server; the reply is handled under the "device" tag.
     */
    private fun refreshDeviceData() {
        val call = SPUtils.getInstance().getString("user_token")?.let {
            RetrofitUtils.debugApi.homeDeviceList(it, homeInfo.homeId!!)
        }
        enqueueCall(call, "device")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag) {
            "device" -> {
                val listType = object : TypeToken<ArrayList<HomeDeviceInfo>>() {}.type
                val deviceList = gson.fromJson<ArrayList<HomeDeviceInfo>>(data, listType)
                if (deviceList != null) {
                    // Stores the server list locally, then starts InitStateService with homeInfo.
                    HomeDbUtils.saveDeviceData(deviceEntityDao, homeInfo.homeId!!, deviceList)
                }
                refreshState()
            }
            "clear" -> {
                toast(msg)
                // Stamps the upload time, then bulk-deletes every local row of this home without
                // detaching loaded entities; deviceData is not reloaded here.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                val queryBuilder = deviceEntityDao.queryBuilder()
                queryBuilder.where(DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
                queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities()
            }
            "upload" -> {
                // Success and failure both stamp device_upload and pull the server list back, so
                // checkUpload afterwards sees upload no older than change.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
            "control" -> {
                toast(msg)
            }
        }
    }

    private fun refreshState() {
        startService(Intent(this, InitStateService::class.java).putExtra("extra", homeInfo))
    }

    /**
     * Only upload failures are handled; errors for other tags fall through.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when(tag) {
            "upload" -> {
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
        }
    }

    /**
     * Example: with change 1000 and upload 900 the user is asked. Confirming uploads, and the
     * screen then closes on a successful Back; declining closes at once. When upload is not older
     * than change, the screen closes directly.
     */
    private fun checkUpload() {
        val change = SPUtils.getInstance().getLong("device_change")
        val upload = SPUtils.getInstance().getLong("device_upload")
        if (upload < change) {
            ConfirmDialog(this, "是否上传设备信息？", object: DialogConfirmListener {
                override fun onDialogConfirm(confirm: Boolean, data: Any?) {
                    if (confirm) {
                        uploadDevices()
                    }else {
                        finish()
                    }
                }
            }).show()
        }else {
            finish()
        }
    }

}
