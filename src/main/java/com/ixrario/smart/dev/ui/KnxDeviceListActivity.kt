/*
 * Shows one home's devices from the local database as a grid beside a floor and room list. It lets
 * the user filter by room and product type, and edit, copy, paste, delete, switch and upload the
 * devices. The filters live in nowRoom and productTypeNode, and every change to them or local
 * write ends in getDeviceData, which rebuilds deviceData, the one list both device adapters show.
 * Network calls go through enqueueCall under an action key ("upload", "clear", "device",
 * "control"), and the two response callbacks branch on that key. A successful upload pulls the
 * home's device list back from the server, saves it locally and then closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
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
import com.ixrario.smart.dev.api.request.DeviceClear
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.adapter.DeviceCheckRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.DeviceRecyclerAdapter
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
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

/**
 * addViewListener touches leftFloorAdapter and deviceAdapter, which setLayout creates, so it must
 * not run before setLayout.
 */
class KnxDeviceListActivity : BaseActivity() {

    /**
     * Shared backing list of both device adapters; it is cleared and refilled in place, never
     * replaced, so the adapters keep seeing it.
     */
    private val deviceData = ArrayList<DeviceEntity>()
    private val floorData = ArrayList<FloorRoom>()


    /**
     * The room RadioButton currently checked in the left list, kept so it can be unchecked by hand
     * when another room or the all-devices button is picked; null while all devices are shown.
     */
    private var selectView: RadioButton? = null

    lateinit var deviceAdapter: DeviceRecyclerAdapter
    lateinit var deviceCheckAdapter: DeviceCheckRecyclerAdapter
    private lateinit var leftFloorAdapter: LeftFloorAdapter
    lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    lateinit var productTypeDialog: ProductTypeDialog
    private lateinit var homeInfo: HomeBean
    /**
     * Room filter for getDeviceData; null means every device of the home.
     */
    private var nowRoom: RoomEntity? = null
    /**
     * Product type filter; null means no filter, a node with parentId 0 stands for a whole group,
     * and any other node stands for one type.
     */
    private var productTypeNode: ProductTypeNode? = null
    /**
     * Clipboard filled by the copyDevices function and read by paste; it holds the entities as
     * loaded at copy time and is emptied when edit mode is left.
     */
    val copyDevices = ArrayList<DeviceEntity>()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_knx_device_list)
        findViewById<TextViewPlus>(R.id.navTitle).text = "设备列表"
        findViewById<TextViewPlus>(R.id.navTitle).setOnClickListener {  checkUpload()}
        // listener is declared further down, but property initializers run when the object is
        // built, before this callback, so it is already set here.
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("上传", listener)
        // The activity must be started with a HomeBean parcelable under "extra"; without it the !!
        // throws before any view is wired.
        homeInfo = intent.getParcelableExtra("extra")!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao

        //右侧设备列表初始化
        deviceAdapter = DeviceRecyclerAdapter(this, deviceData)
        // Both adapters wrap the same deviceData, so one refresh serves whichever adapter is
        // attached to deviceList.
        deviceCheckAdapter= DeviceCheckRecyclerAdapter(this, deviceData)
        findViewById<RecyclerView>(R.id.deviceList).adapter= deviceAdapter
        findViewById<RecyclerView>(R.id.deviceList).layoutManager = GridLayoutManager(this,2)

        //左侧房间列表初始化
        leftFloorAdapter = LeftFloorAdapter(this, floorData)
        findViewById<ListView>(R.id.roomList).adapter= leftFloorAdapter
        startKeepService()
    }

    /**
     * Reloads the list from the database on a "power" action; every other action is ignored.
     */
    override fun serviceResponse(action: String, result: String) {
        if (action=="power"){
            getDeviceData()
        }
    }

    /**
     * Builds a new entity from d for pasting: the id is left unset and si is drawn fresh from
     * IncreaseId.getNextSi(), while the other listed fields are copied. Room fields come from room
     * when it is given; with a null room they are not taken from d and keep whatever a new
     * DeviceEntity holds.
     */
    fun copyDevice(d: DeviceEntity,room: RoomEntity?): DeviceEntity{
        val od=DeviceEntity()
        od.homeId=d.homeId
        od.productId=d.productId
        od.typeId=d.typeId
        od.name=d.name
        od.imageIcon=d.imageIcon
        od.imageIcon2=d.imageIcon2
        od.type=d.type
        if (room!=null){
            od.roomId=room.roomId
            od.roomName=room.name
        }
        od.st=d.st
        od.si= IncreaseId.getNextSi()
        od.brand=d.brand
        od.addr=d.addr
        od.channel=d.channel
        return od
    }
    /**
     * Loads the selected ids, limited to the current home, into the clipboard and replaces what
     * was there; ids that match no row are simply absent.
     */
    fun copyDevices(ids: HashSet<Long>){
        copyDevices.clear()
        deviceEntityDao.queryBuilder()
            .where(DeviceEntityDao.Properties.Id.`in`(ids), DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
            ?.list()?.let { copyDevices.addAll(it) }
        toast("已复制")
    }
    /**
     * Marks the matching rows of this home with flag -1 and writes them back in one transaction
     * instead of deleting them; on this screen, rows are only removed in the "clear" response.
     */
    fun deleteDevices(ids: HashSet<Long>){
        deviceEntityDao.queryBuilder()
            .where(DeviceEntityDao.Properties.Id.`in`(ids), DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId))
            ?.list()?.let {
                for (d in it)
                    d.flag=-1
                deviceEntityDao.updateInTx(it)
            }
    }
    /**
     * Collects the home's devices of types 1 to 3 through getUploadKnxDevices and sends a
     * non-empty result with uploadHomeDevice. An empty result instead asks whether to clear the
     * cloud's devices and, if confirmed, sends clearSubDevice for the same three types. Both
     * requests use the token stored under "user_token".
     */
    fun uploadDevices(){
        HomeDbUtils.getUploadKnxDevices(deviceEntityDao,homeInfo.homeId, hashSetOf(1,2,3))
            .apply {
                if (isEmpty()){
                    ConfirmDialog(this@KnxDeviceListActivity,"是否清空云端KNX设备数据？", object : DialogConfirmListener {
                        override fun onDialogConfirm(result: Boolean, flag: Any?) {
                            // Cancelling the dialog sends nothing.
                            if (!result) return
                            enqueueCall(SPUtils.getInstance().getString("user_token")?.let {
                                RetrofitUtils.debugApi.clearSubDevice(it,
                                        DeviceClear(homeInfo.homeId,intArrayOf(1,2,3),0L))
                            },"clear")
                        }
                    }).show()
                }else{
                    LogUtils.error("设备数量："+this.size)
                    enqueueCall(SPUtils.getInstance().getString("user_token")?.let {
                        RetrofitUtils.debugApi.uploadHomeDevice(it, this)
                    },"upload")
                }
            }
    }

    /**
     * Builds the product type dialog from the locally stored types. Picking 全部 in the group list
     * drops the filter, picking 全部 inside a group filters by that whole group, and any other pick
     * filters by the single child type; each pick reloads the list.
     */
    override fun showInitData() {
        productTypeDialog= ProductTypeDialog(this, HomeDbUtils.getProductTypeData(productTypeEntityDao),
                object : ProductTypeListener {
                    override fun onProductTypeSelect(group: ProductTypeNode, child: ProductTypeNode) {
                        if (group.typeName=="全部"){
                            findViewById<Button>(R.id.productFilter).text="产品类型"
                            productTypeNode=null
                        }else if (child.typeName=="全部"){
                            findViewById<Button>(R.id.productFilter).text= group.typeName
                            productTypeNode = group
                        }else{
                            findViewById<Button>(R.id.productFilter).text = child.typeName
                            productTypeNode = child
                        }
                        getDeviceData()
                    }
                })
    }
    /**
     * Reloads devices and rooms on every return to the screen, so rows added or changed by the add
     * and set activities opened from here show up.
     */
    override fun onResume() {
        super.onResume()
        getDeviceData()
        getRoomData()
    }
    private fun getRoomData(){
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao,homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }
    /**
     * Leaves the screen without uploading; both the title tap and the back key end here.
     */
    private fun checkUpload(){
        finish()
    }

    /**
     * Each branch compares the clicked view's id with the id of a view found by findViewById, so
     * the lookups run on each click, not at setup. The nav icon and nav right branches depend on
     * setNavIcon and setNavRight in setLayout passing this listener on.
     */
    private val listener = View.OnClickListener {view ->
        CommonUtils.hideSoftInput(this, currentFocus)
        when (view.id) {
            findViewById<ImageButton>(R.id.navIcon).id -> {
                MenuListDialog<String>(this)
                    .setMenuItems(arrayListOf("KNX设备","485设备","232设备"),
                        MenuListDialog.OnMenuItemClickedListener<String> { s, i ->
                            when(i){
                                0 -> startActivity(Intent(this,
                                        KnxDeviceAddActivity::class.java))
                                1 -> startActivity(Intent(this,
                                        Device485AddActivity::class.java))
                                2 -> startActivity(Intent(this,
                                        Device232AddActivity::class.java))
                            }
                        }).show()
            }

            findViewById<TextView>(R.id.navRight).id -> {
                uploadDevices()
            }
            findViewById<Button>(R.id.productFilter).id -> {
                // The dialog is built only in showInitData; a tap before that does nothing.
                if (::productTypeDialog.isInitialized)
                    productTypeDialog.show()
            }
            // Edit mode hides the edit button, shows the action row and swaps in the checkable
            // adapter over the same list.
            findViewById<TextView>(R.id.listEdit).id ->{
                findViewById<TextView>(R.id.listEdit).visibility=View.GONE
                findViewById<LinearLayout>(R.id.listMenu).visibility=View.VISIBLE
                findViewById<RecyclerView>(R.id.deviceList).adapter= deviceCheckAdapter
            }
            findViewById<TextView>(R.id.listDone).id ->{
                findViewById<TextView>(R.id.listEdit).visibility=View.VISIBLE
                findViewById<LinearLayout>(R.id.listMenu).visibility=View.GONE
                // Leaving edit mode drops both the selection and the clipboard, so a copy does not
                // carry over into normal mode.
                deviceCheckAdapter.selectSet.clear()
                copyDevices.clear()
                findViewById<RecyclerView>(R.id.deviceList).adapter= deviceAdapter
            }
            findViewById<TextView>(R.id.listDel).id ->{
                if (deviceCheckAdapter.selectSet.isNotEmpty())
                    ConfirmDialog(this,"是否删除选中设备？", object : DialogConfirmListener{
                        override fun onDialogConfirm(result: Boolean, flag: Any?) {
                            if (result){
                                // The set goes to deleteDevices before it is cleared; clearing it
                                // first would flag nothing.
                                deleteDevices(deviceCheckAdapter.selectSet)
                                deviceCheckAdapter.selectSet.clear()
                                SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                                getDeviceData()
                                toast("删除成功")
                            }
                        }
                    }).show()
                else
                    toast("请选择设备")
            }
            findViewById<TextView>(R.id.listCopy).id ->{
                if (deviceCheckAdapter.selectSet.isNotEmpty()){
                    copyDevices(deviceCheckAdapter.selectSet)
                }else
                    toast("请选择设备")
            }
            // Pastes every clipboard entry as a new row, in one transaction, into the room picked
            // on the left, or with no room when all devices are shown. The clipboard is kept, so
            // two copied devices pasted twice into one room give four new rows.
            findViewById<TextView>(R.id.listPaste).id ->{
                if (copyDevices.isNotEmpty()){
                    val ds=ArrayList<DeviceEntity>()
                    for (d in copyDevices)
                        ds.add(copyDevice(d,nowRoom))
                    deviceEntityDao.saveInTx(ds)
                    SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                    getDeviceData()
                    toast("粘贴成功")
                }else
                    toast("请先复制设备")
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
        // Checking the all-devices button unchecks the remembered room button and drops the room
        // filter. Unchecking it does nothing, and that is the case when a room pick clears it
        // below.
        findViewById<RadioButton>(R.id.allDevices).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                selectView?.isChecked=false
                selectView =null
                nowRoom = null
                getDeviceData()
            }
        }

        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, view: RadioButton) {
                selectView?.isChecked=false
                selectView =view
                findViewById<RadioButton>(R.id.allDevices).isChecked=false
                nowRoom = room
                getDeviceData()
            }
        }
        deviceAdapter.recyclerViewItemListener = object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemClick(position: Int, item: DeviceEntity) {
                super.onItemClick(position, item)
            }

            override fun onItemMove(data: ArrayList<DeviceEntity>) {
                super.onItemMove(data)
            }

            // "config" opens the settings screen that matches item.type (1, 2 or 3; any other type
            // opens nothing), "control" opens the screen DeviceUtils picks for the item, and
            // "power" sends a switch command.
            override fun onItemMenuClick(action: String, position: Int, item: DeviceEntity) {
                when(action){
                    "config" ->{
                        when(item.type){
                            1 -> startActivity(Intent(this@KnxDeviceListActivity, KnxDeviceSetActivity::class.java)
                                .putExtra("extra",item.id))
                            2 -> startActivity(Intent(this@KnxDeviceListActivity, Device485SetActivity::class.java)
                                .putExtra("extra",item.id))
                            3 -> startActivity(Intent(this@KnxDeviceListActivity, Device232SetActivity::class.java)
                                .putExtra("extra",item.id))
                        }
                    }
                    "control" ->{
                        startActivity(DeviceUtils.getDeviceIntent(this@KnxDeviceListActivity,item))
                    }
                    "power" ->{
                        deviceControl(item)
                    }
                }
            }
        }

    }

    /**
     * Uses the home saved under "home_info" in SPUtils, not homeInfo from the intent, and sends
     * nothing when none is saved. The value sent is 1 when checkDevicePower(device) is false and 0
     * when it is true. A missing "user_token" makes the !! throw.
     */
    fun deviceControl(device: DeviceEntity){
        SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
            ?.let {
                enqueueCall(RetrofitUtils.deviceApi.deviceControl(SPUtils.getInstance().getString("user_token")!!,
                        DeviceControl("SH-COMPANY",it.deviceSn,device.st,device.si,1,
                                if (!DeviceUtils.checkDevicePower(device)) 1 else 0,device.addr,device.channel,device.brand)
                ),"control")
            }
    }

    /**
     * Rebuilds deviceData from the database: the home's devices of types 1 to 3, narrowed to
     * nowRoom when it is set, then filtered by productTypeNode.
     */
    fun getDeviceData() {
        deviceData.clear()
        val ds = ArrayList<DeviceEntity>()
        if (nowRoom == null) {
            ds.addAll( HomeDbUtils.getHomeDevice(deviceEntityDao,homeInfo.homeId, hashSetOf(1,2,3)))
        } else {
            // A picked room must have a non-null roomId, or the !! throws.
            ds.addAll(HomeDbUtils.getHomeRoomDevice(deviceEntityDao,homeInfo.homeId,nowRoom!!.roomId!!, hashSetOf(1,2,3)))
        }
        if (productTypeNode!=null) {
            for (d in ds) {
                // A node whose parentId is not 0 matches by its own id, while a group node matches
                // only by its children's ids. For example, group 10 with children 21 and 22 keeps
                // devices with typeId 21 or 22 but not typeId 10, and a group whose children is
                // null keeps nothing.
                if (productTypeNode!!.parentId!=0L){
                    if (d.typeId == productTypeNode!!.id) {
                        deviceData.add(d)
                    }
                }else{
                    productTypeNode!!.children?.let {
                        for (node in it) {
                            if (d.typeId == node.id) {
                                deviceData.add(d)
                            }
                        }
                    }
                }
            }
        }else{
            deviceData.addAll(ds)
        }
        // Both adapters are notified because either one may be on screen.
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()
        // The loading view gets state 2 for an empty list and 3 otherwise, and an empty list
        // includes one that a filter emptied.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isNullOrEmpty()) 2 else 3)
    }

    /**
     * Asks the server for the home's device list; its "device" response saves the result and
     * closes the screen.
     */
    private fun refreshDeviceData() {
        enqueueCall(SPUtils.getInstance().getString("user_token")?.let { RetrofitUtils.debugApi.homeDeviceList(it,homeInfo.homeId) },"device")
    }
    override fun onApiResponseSuccess(action: String?, data: JsonElement?, code: Int, msg: String?) {

        when(action){
            "upload" ->{
                toast("上传成功")
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
            "clear" ->{
                toast(msg)
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                // Runs after the cloud was cleared and removes the home's local rows of types 1 to 3,
                // including those flagged -1.
                deviceEntityDao.queryBuilder().where(DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId), DeviceEntityDao.Properties.Type.`in`(1, 2, 3))
                    .buildDelete().executeDeleteWithoutDetachingEntities()
            }
            "device" ->{
                // Parses the data as a list of HomeDeviceInfo and stores it for this home; the
                // screen closes whether or not a list was parsed.
                gson.fromJson<ArrayList<HomeDeviceInfo>>(data,object : TypeToken<ArrayList<HomeDeviceInfo>>(){}.type)
                    ?.let {
                    HomeDbUtils.saveDeviceData(deviceEntityDao,homeInfo.homeId,it)
                    }
                finish()
            }
            "control" ->{
                toast(msg)
            }
        }

    }

    /**
     * Only a failed upload is handled: it still records "device_upload" and fetches the server's
     * list, just as success does. Other failures are ignored here.
     */
    override fun onApiResponseError(action: String?, code: Int, msg: String?) {

        when(action){
            "upload" ->{
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
        }

    }
    /**
     * The back key goes through checkUpload and is reported as consumed; other keys keep their
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkUpload()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
