/*
 * Shows one home's devices in a two-column grid, filtered by a selected room or by a radio group
 * (no-assign, normal, hidden) and optionally by product type, and lets the user hide, reorder,
 * delete, copy, paste and power-toggle them. Both device adapters are built on the single
 * deviceData list, which getDeviceData and refreshDeviceState rebuild from the local database
 * through HomeDbUtils and then announce to both adapters. Edit mode swaps the grid's adapter to
 * the check adapter and back. Power toggles go out over the local network through the service or
 * through the Retrofit device API, and service and API callbacks feed back into the same rebuild.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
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
import com.ixrario.smart.dev.ui.adapter.DeviceCheckRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.DeviceListRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.ui.widget.ProductTypeDialog
import com.ixrario.smart.dev.ui.widget.ProductTypeListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.utils.CommonUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_device_list_sort.*
import kotlinx.android.synthetic.main.layout_nav.*

class DeviceListSortActivity : BaseActivity() {

    // Room picked in the left list; while null, the device query is chosen by whichever radio
    // button in typeGroup is checked.
    private var nowRoom: RoomEntity? = null

    private lateinit var homeInfo: HomeBean
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var productTypeEntityDao: ProductTypeEntityDao

    // Pending one-shot timer from delayRefreshData; kept so a newer request can cancel the older
    // one.
    private var showTimer: Timer? = null
    // Time of the last deviceControl call in milliseconds, or 0 if none has been sent, used to
    // debounce "power" service messages.
    var controlTime: Long = 0

    // Active product-type filter; null means no type filtering.
    private var productTypeNode: ProductTypeNode? = null

    private lateinit var productTypeDialog: ProductTypeDialog
    // Shared backing list for both deviceAdapter and deviceCheckAdapter, so it must be changed in
    // place (clear/addAll), never replaced, or the adapters would keep showing the old list.
    private var deviceData = arrayListOf<DeviceEntity>()
    private lateinit var deviceAdapter: DeviceListRecyclerAdapter
    private lateinit var deviceCheckAdapter: DeviceCheckRecyclerAdapter

    private var floorData = arrayListOf<FloorRoom>()
    // Devices held by the copy action until a paste or until edit mode is finished.
    private var copyDevices = arrayListOf<DeviceEntity>()
    private lateinit var leftFloorAdapter: LeftFloorAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_list_sort)
        navTitle.text = "设备列表"
        navTitle.setOnClickListener {
            finish()
        }
        setNavIcon(R.mipmap.ic_add_nav, listener)

        // The home passed in by the caller is required; a missing "extra" throws here and the
        // activity cannot start.
        homeInfo = intent.getParcelableExtra<HomeBean>("extra")!!

        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao

        deviceAdapter = DeviceListRecyclerAdapter(this, deviceData)
        deviceCheckAdapter = DeviceCheckRecyclerAdapter(this, deviceData)

        deviceList.adapter = deviceAdapter
        deviceList.layoutManager = GridLayoutManager(this, 2)

        leftFloorAdapter = LeftFloorAdapter(this, floorData)
        roomList.adapter = leftFloorAdapter

        startKeepService()
        getRoomData()

        // The touch helper's callback is bound to the check adapter, which reads the same
        // deviceData list, so drag changes reach the order that listDone later writes as
        // sortIndex.
        val callback = ItemCallback(deviceCheckAdapter)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(deviceList)

    }

    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "power" -> {
                val nowTime = System.currentTimeMillis()
                // A "power" message arriving within 2 seconds of our own control call is deferred
                // instead of applied at once; for example control at t=0 and a message at t=500
                // gives 500 ≤ 2000, so the refresh waits, while a message at t=2500 refreshes
                // immediately.
                if (controlTime == 0L || Math.abs(nowTime - controlTime) > 2000) {
                    refreshDeviceState()
                } else {
                    delayRefreshData()
                }
            }

            "udp_control" -> {
                // Reports the outcome of the UDP send started by deviceControl on the intranet
                // path.
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
            }

            "net_type" -> {
                // Decides which path deviceControl takes on the next toggle.
                isIntra = "intranet" == response
            }
        }
    }

    // Debounces refreshes: each call cancels any pending timer and schedules a new refresh one
    // second later, so a burst of calls yields a single refresh one second after the last.
    private fun delayRefreshData() {
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val scheduleTime = System.currentTimeMillis() + 1000
        val date = Date(scheduleTime)
        showTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // Each Timer runs one task only, so it is cancelled to end its background thread
                // once the task fires.
                timer.cancel()
                // TimerTask runs on the timer's thread, while refreshDeviceState touches views and
                // adapters, so the work moves to the UI thread.
                runOnUiThread {
                    // Only clear the field if it still holds this timer; a newer timer started
                    // meanwhile must stay cancellable.
                    if (showTimer === timer) {
                        showTimer = null
                    }
                    refreshDeviceState()
                }
            }
        }, date)
    }

    // Builds the product-type dialog from the local type table; until this runs, the filter button
    // does nothing.
    override fun showInitData() {
        val productTypeData = HomeDbUtils.getProductTypeData(productTypeEntityDao)
        productTypeDialog = ProductTypeDialog(this, productTypeData,
            object : ProductTypeListener {
                override fun onProductTypeSelect(group: ProductTypeNode, type: ProductTypeNode) {
                    // The literal "全部" marks the catch-all entry: picked at group level it removes
                    // the filter, picked inside a group it filters by the whole group, otherwise
                    // by the single type.
                    if (group.typeName == "全部") {
                        productFilter.text = "产品类型"
                        productTypeNode = null
                    } else if (type.typeName == "全部") {
                        productFilter.text = group.typeName
                        productTypeNode = group
                    } else {
                        productFilter.text = type.typeName
                        productTypeNode = type
                    }
                    getDeviceData(false)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list each time the screen returns to the foreground, e.g. after
        // DeviceSetActivity or a device control screen.
        refreshDeviceState()
    }

    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    // Room radio currently checked in the floor list; kept so it can be unchecked when another
    // room or a type radio is picked.
    private var selectView: RadioButton? = null

    fun onViewClick(view: View) {
        when (view.id) {
            // Choosing one of the three type radios drops the room selection so the rebuild uses
            // the radio-based query.
            R.id.noAssign, R.id.normalState, R.id.hidden -> {
                selectView?.isChecked = false
                selectView = null
                nowRoom = null
                getDeviceData(false)
            }
        }
    }

    override fun addViewListener() {
        productFilter.setOnClickListener(listener)

        listEdit.setOnClickListener(listener)
        listDone.setOnClickListener(listener)
        listDel.setOnClickListener(listener)
        listCopy.setOnClickListener(listener)
        listPaste.setOnClickListener(listener)

        leftFloorAdapter.pickRoomListener = (object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                // Room picks and the type radio group are exclusive: the previous room radio is
                // unchecked and typeGroup is cleared before loading that room's devices.
                selectView?.isChecked = false
                selectView = radio
                typeGroup.clearCheck()
                nowRoom = room
                getDeviceData(false)
            }
        })
        deviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemMenuClick(tag: String, position: Int, value: DeviceEntity) {
                when (tag) {
                    "config" -> {
                        startActivity(
                            Intent(this@DeviceListSortActivity, DeviceSetActivity::class.java)
                                .putExtra("extra", value.id)
                        )
                    }

                    "hide" -> {
                        // Hiding is written straight to the database without reloading, so the
                        // item stays visible until the next rebuild.
                        value.hide = 1
                        deviceEntityDao.updateInTx(value)
                    }

                    "show" -> {
                        value.hide = 0
                        deviceEntityDao.updateInTx(value)
                        // Only the hidden view needs a reload, because an un-hidden device must
                        // leave that list.
                        if (hidden.isChecked) {
                            getDeviceData(false)
                        }
                    }

                    "control" -> {
                        startActivity(DeviceUtils.getDeviceIntent(this@DeviceListSortActivity, value))
                    }

                    "power" -> {
                        if (DeviceUtils.hasPowerParam(value)) {
                            // The new power value is computed from the current one before
                            // deviceControl runs, since deviceControl also derives its target from
                            // device.power; flipping the field first would send the old state
                            // back.
                            val power = if (value.power == 1) 0 else 1
                            deviceControl(value)
                            deviceData[position].power = power
                            deviceAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }


    // Sends the inverse of device.power for one device; it stamps controlTime first so the
    // resulting "power" echo is debounced even if no request is actually sent.
    fun deviceControl(device: DeviceEntity) {
        controlTime = System.currentTimeMillis()
        if (isIntra) {
            val control = ControlBean(
                device.st, device.si, 1,
                if (device.power == 1) 0 else 1, device.addr, device.channel, device.brand
            )
            // The service expects a JSON array, so the single control is wrapped in a list.
            val json = gson.toJson(arrayListOf(control))
            sendToService("udp_control", json)
        } else {
            // The cloud path needs the stored home_info for its deviceSn; if none is stored,
            // nothing is sent.
            val shBridge = SPUtils.getInstance().getJsonInfo(
                "home_info", HomeBean::class.java
            )
            shBridge?.let {
                enqueueCall(
                    RetrofitUtils.deviceApi
                        .deviceControl(
                            SPUtils.getInstance().getString("user_token")!!,
                            DeviceControl(
                                "SH-COMPANY", shBridge.deviceSn, device.st, device.si, 1,
                                if (device.power == 1) 0 else 1, device.addr, device.channel, device.brand
                            )
                        ), "control"
                )
            }
        }
    }

    //刷新设备状态
    private fun refreshDeviceState() {
        // Same rebuild as getDeviceData: choose the source query, apply the type filter, then
        // refill the shared list.
        deviceData.clear()
        val temp = arrayListOf<DeviceEntity>()
        val origin = arrayListOf<DeviceEntity>()

        // Without a room, the no-assign radio wins over hidden, and the full home list is used
        // when neither is checked.
        if (nowRoom == null) {
            if (noAssign.isChecked) {
                origin.addAll(
                    HomeDbUtils.getHomeDeviceNoAssign(
                        deviceEntityDao,
                        homeInfo.homeId, 0
                    )
                )
            } else
                if (hidden.isChecked) {
                    origin.addAll(
                        HomeDbUtils.getHomeDeviceHidden(
                            deviceEntityDao,
                            homeInfo.homeId, 0
                        )
                    )
                } else {
                    origin.addAll(HomeDbUtils.getHomeDevice(deviceEntityDao, homeInfo.homeId, 0))
                }
        } else {
            origin.addAll(
                HomeDbUtils.getHomeRoomDeviceSort(
                    deviceEntityDao,
                    homeInfo.homeId, nowRoom!!.roomId, 0
                )
            )
        }

        if (productTypeNode != null) {
            for (deviceInfo in origin) {
                // A node with a non-zero parentId is a single type and is matched by id; a
                // top-level node matches devices whose typeId equals any of its children's ids,
                // e.g. a group with children 5 and 7 keeps a device with typeId 7.
                if (productTypeNode!!.parentId != 0L) {
                    if (deviceInfo.typeId == productTypeNode!!.id) {
                        temp.add(deviceInfo)
                    }
                } else {
                    productTypeNode!!.children?.let { nodes ->
                        for (node in nodes) {
                            if (deviceInfo.typeId == node.id) {
                                temp.add(deviceInfo)
                            }
                        }
                    }
                }
            }
        } else {
            temp.addAll(origin)
        }
        // As in getDeviceData, both adapters are notified, since edit mode may be showing either.
        deviceData.addAll(temp)
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()

        // Loading state 2 is used for an empty result and 3 otherwise.
        loadingView.setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }

    private fun getDeviceData(more: Boolean) {
        deviceData.clear()
        val temp = arrayListOf<DeviceEntity>()
        val origin = arrayListOf<DeviceEntity>()

        if (nowRoom == null) {
            if (noAssign.isChecked) {
                origin.addAll(
                    HomeDbUtils.getHomeDeviceNoAssign(
                        deviceEntityDao,
                        homeInfo.homeId, 0
                    )
                )
            } else
                if (hidden.isChecked) {
                    origin.addAll(
                        HomeDbUtils.getHomeDeviceHidden(
                            deviceEntityDao,
                            homeInfo.homeId, 0
                        )
                    )
                } else {
                    origin.addAll(HomeDbUtils.getHomeDevice(deviceEntityDao, homeInfo.homeId, 0))
                }
        } else {
            origin.addAll(
                HomeDbUtils.getHomeRoomDeviceSort(
                    deviceEntityDao,
                    homeInfo.homeId, nowRoom!!.roomId, 0
                )
            )
        }

        if (productTypeNode != null) {
            for (deviceInfo in origin) {
                if (productTypeNode!!.parentId != 0L) {
                    if (deviceInfo.typeId == productTypeNode!!.id) {
                        temp.add(deviceInfo)
                    }
                } else {
                    productTypeNode!!.children?.let { nodes ->
                        for (node in nodes) {
                            if (deviceInfo.typeId == node.id) {
                                temp.add(deviceInfo)
                            }
                        }
                    }
                }
            }
        } else {
            temp.addAll(origin)
        }
        deviceData.addAll(temp)
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()

        loadingView.setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }

    // Requests the home's device list from the server; the answer arrives in onApiResponseSuccess
    // under the "device" tag.
    private fun refreshDeviceData() {
        val token = SPUtils.getInstance().getString("user_token")
        val call = token?.let {
            RetrofitUtils.debugApi.homeDeviceList(token, homeInfo.homeId)
        }
        enqueueCall(call, "device")
    }

    // Dispatches API results by the tag given to enqueueCall.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "upload" -> {
                // Upload success and failure are handled alike: record the time, then fetch the
                // server's device list.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }

            "device" -> {
                val typeToken = object : TypeToken<ArrayList<HomeDeviceInfo>>() {}.type
                // Gson yields null for a null or JSON-null payload, so saving is skipped then, but
                // the state service is still started.
                val results = gson.fromJson<ArrayList<HomeDeviceInfo>>(data, typeToken)
                results?.let {
                    HomeDbUtils.saveDeviceData(deviceEntityDao, homeInfo.homeId, results)
                }
                refreshState()
            }

            "clear" -> {
                toast(msg)
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                // Bulk-deletes every device row of this home in one statement; cached entity
                // objects are left attached, so instances already held in memory are not cleared.
                deviceEntityDao.queryBuilder().where(
                    DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId)
                ).buildDelete().executeDeleteWithoutDetachingEntities()
            }

            "control" -> {
                toast(msg)
            }
        }
    }

    // Hands the home to InitStateService, whose results reach this screen through serviceResponse.
    private fun refreshState() {
        startService(
            Intent(this, InitStateService::class.java)
                .putExtra("extra", homeInfo)
        )
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "upload" -> {
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
        }
    }

    // Shared click handler for the nav icon, filter button and edit-mode menu; it first hides the
    // soft keyboard.
    private val listener = View.OnClickListener { view ->
        CommonUtils.hideSoftInput(this, currentFocus)
        when (view.id) {

            R.id.navIcon -> startActivity(Intent(this, ConfigDeviceActivity::class.java).apply {
                // The add screen gets the selected room's id only when a room is picked.
                nowRoom?.apply { putExtra("extra", roomId) }
            })
            // The dialog is only created once showInitData has run
            R.id.productFilter -> if (this::productTypeDialog.isInitialized) productTypeDialog.show()
            R.id.listEdit -> {
                listEdit.visibility = View.GONE
                listMenu.visibility = View.VISIBLE
                // Edit mode shows the same deviceData through the selectable adapter, so
                // reordering and selection act on the live list.
                deviceList.adapter = deviceCheckAdapter
            }

            R.id.listDone -> {
                listEdit.visibility = View.VISIBLE
                listMenu.visibility = View.GONE
                // Leaving edit mode discards both the selection and any copied devices.
                deviceCheckAdapter.selectSet.clear()
                copyDevices.clear()
                // Sort order is saved only inside a room: each device's sortIndex becomes its
                // position in the current list, 0 to size-1, and all rows are updated in one
                // transaction.
                nowRoom?.apply {
                    for (index in deviceData.indices) {
                        deviceData[index].sortIndex = index
                    }
                    deviceEntityDao.updateInTx(deviceData)
                }
                deviceList.adapter = deviceAdapter
            }

            R.id.listDel -> {
                if (!deviceCheckAdapter.selectSet.isEmpty()) {
                    ConfirmDialog(this, "是否删除选中设备？", object : DialogConfirmListener{
                        override fun onDialogConfirm(boolean: Boolean, data: Any?) {
                            if (boolean){
                                // Rows are fetched by the selected ids, then marked with flag -1
                                // rather than deleted; the selection is cleared only after that
                                // and the list is rebuilt.
                                deleteDevices(deviceCheckAdapter.selectSet)
                                deviceCheckAdapter.selectSet.clear()
                                // The device_change timestamp is written after every delete or
                                // paste.
                                SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                                getDeviceData(false)
                                toast("删除成功")
                            }
                        }
                    }).show()
                } else {
                    toast("请选择设备")
                }
            }
            R.id.listCopy -> {
                if (!deviceCheckAdapter.selectSet.isEmpty()) {
                    copyDevices(deviceCheckAdapter.selectSet)
                } else {
                    toast("请选择设备")
                }
            }
            R.id.listPaste -> {
                if (!copyDevices.isEmpty()) {
                    val saveData = arrayListOf<DeviceEntity>()
                    // Each copied device becomes a new entity placed in the current room, or left
                    // without a room when none is picked, and all are saved in one transaction.
                    for (copyDevice in copyDevices) {
                        val newDevice = copyDevice(copyDevice, nowRoom)
                        saveData.add(newDevice)
                    }
                    deviceEntityDao.saveInTx(saveData)
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    getDeviceData(false)
                    toast("粘贴成功")
                } else {
                    toast("请先复制设备")
                }
            }
        }
    }

    // Copies identity, type, icon, brand and addressing fields, but takes a fresh si from
    // IncreaseId instead of the source's; hide, power and sortIndex are not copied, and
    // roomId/roomName stay unset when nowRoom is null.
    private fun copyDevice(origin: DeviceEntity, nowRoom: RoomEntity?): DeviceEntity {
        val info = DeviceEntity()
        info.homeId = origin.homeId

        info.productId = origin.productId
        info.typeId = origin.typeId

        info.name = origin.name
        info.imageIcon = origin.imageIcon
        info.imageIcon2 = origin.imageIcon2
        info.type = origin.type

        nowRoom?.let {
            info.roomId = nowRoom.roomId
            info.roomName = nowRoom.name
        }

        info.st = origin.st

        info.si = IncreaseId.getNextSi()
        info.brand = origin.brand

        info.addr = origin.addr
        info.channel = origin.channel
        return info
    }

    // Replaces the clipboard with the selected devices, re-read from the database by id and
    // limited to the current home.
    private fun copyDevices(deviceIds: HashSet<Long>) {
        copyDevices.clear()
        val devices = deviceEntityDao.queryBuilder()
            .where(
                DeviceEntityDao.Properties.Id.`in`(deviceIds),
                DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId)
            ).list()
        // The toast is shown even when the query matched no rows.
        devices?.apply { copyDevices.addAll(this) }
        toast("已复制")
    }

    // Only rows of the current home are affected; selected ids from any other home simply match
    // nothing.
    private fun deleteDevices(deviceIds: HashSet<Long>) {
        val devices = deviceEntityDao.queryBuilder()
            .where(
                DeviceEntityDao.Properties.Id.`in`(deviceIds),
                DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId)
            ).list()
        if (devices != null) {
            for (device in devices) {
                device.flag = -1
            }
            deviceEntityDao.updateInTx(devices)
        }
    }

}
