/*
 * Lets the user pick devices of the current home, filtered by room and by product type, and hands
 * the chosen set back to the caller. setLayout reads the saved home info, opens the three DAOs and
 * attaches both adapters. onResume reloads floors and rooms, then the device list. Room clicks,
 * the all-devices button and the product type dialog each change nowRoom or productTypeNode, clear
 * the select-all box and rebuild the list through getDeviceData. The confirm button returns the
 * adapter's selection under "result" with RESULT_OK.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.adapter.DeviceItemCheckAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloor2Adapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ProductTypeDialog
import com.ixrario.smart.dev.ui.widget.ProductTypeListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_scene_device_check.*
import kotlinx.android.synthetic.main.layout_nav.*
import java.io.Serializable

class SceneDeviceCheckActivity : BaseActivity() {
    /**
     * getDeviceData clears and refills this list, then notifies the adapter that was built on it.
     */
    private val deviceData = ArrayList<DeviceEntity>()
    /**
     * Null means no type filter; only the product type dialog sets it.
     */
    private var productTypeNode: ProductTypeNode? = null

    private val floorData = ArrayList<FloorRoom>()
    private lateinit var leftFloorAdapter: LeftFloor2Adapter
    /**
     * Null means devices of the whole home are listed rather than one room's.
     */
    private var nowRoom: RoomEntity? = null
    /**
     * Set after the first getRoomData, so later resumes keep the room the user picked.
     */
    private var roomLoaded = false
    /**
     * Radio of the currently picked room, kept so it can be unchecked when another room or the
     * all-devices button is chosen.
     */
    private var selectView: RadioButton? = null
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var deviceCheckAdapter: DeviceItemCheckAdapter
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var productTypeEntityDao: ProductTypeEntityDao

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@SceneDeviceCheckActivity, currentFocus)
            when (v.id) {
                navRight.id -> {
                    toast("选择" + deviceCheckAdapter.selectSet.size + "个设备")
                    val intent = Intent()
                    // The selection goes back as a Serializable, so the caller reads it with
                    // getSerializableExtra("result").
                    intent.putExtra("result", deviceCheckAdapter.selectSet as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    private lateinit var homeInfo: HomeBean
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_check)
        setNavTitle("添加设备", true)
        setNavRight("确定", listener)
        // Needs a stored "home_info" entry; without one, the !! throws before any DAO is opened.
        homeInfo = SPUtils.instance.getJsonInfo("home_info", HomeBean::class.java)!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao
        deviceCheckAdapter = DeviceItemCheckAdapter(this, deviceData)
        deviceList.adapter = deviceCheckAdapter
        deviceList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        leftFloorAdapter = LeftFloor2Adapter(this, floorData)
        roomList.adapter = leftFloorAdapter
    }

    /**
     * Both reloads run on every resume. Rooms load first so the first-load nowRoom is set before
     * devices are queried.
     */
    override fun onResume() {
        super.onResume()
        getRoomData()
        getDeviceData()
    }

    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        // The first load picks the first room of the first floor, if one exists; later resumes
        // keep the current choice. A null nowRoom lists the whole home.
        if (!roomLoaded && !floorData.isEmpty() && !floorData[0].rooms.isEmpty()) {
            nowRoom = floorData[0].rooms[0]
        }
        roomLoaded = true
        leftFloorAdapter.notifyDataSetChanged()
    }

    override fun addViewListener() {
        leftFloorAdapter.pickRoomListener = (object:PickRoomListener{
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                // Moves the checked mark from the previous room radio to the tapped one.
                selectView?.isChecked = false
                selectView = radio
                selectView?.isChecked = true
                allDevices.isChecked = false
                nowRoom = room
                // The list is about to change, so a stale select-all tick is cleared.
                allCheck.isChecked = false
                getDeviceData()
            }
        })
        // 全部 lists the whole home's devices again.
        allDevices.setOnClickListener {
            selectView?.isChecked = false
            nowRoom = null
            allCheck.isChecked = false
            getDeviceData()
        }
    }

    private lateinit var productTypeDialog: ProductTypeDialog
    override fun showInitData() {
        val list = HomeDbUtils.getProductTypeData(productTypeEntityDao)
        // Picking group "全部" drops the filter. Picking type "全部" inside a group filters by the
        // whole group. Any other pick filters by that single type.
        productTypeDialog = ProductTypeDialog(this, list, object : ProductTypeListener {
            override fun onProductTypeSelect(group: ProductTypeNode, type: ProductTypeNode) {
                if(group.typeName=="全部"){
                    multiConfig.text = "产品类型"
                    productTypeNode=null
                }else if(type.typeName=="全部"){
                    multiConfig.text = group.typeName
                    productTypeNode = group
                }else{
                    multiConfig.text = type.typeName
                    productTypeNode=type
                }
                allCheck.isChecked = false
                getDeviceData()
            }
        })
    }

    /**
     * Queries by room or by home, then filters by type. For example, with a group whose children
     * have ids 5 and 6, a device of typeId 6 is kept and one of typeId 7 is dropped.
     */
    private fun getDeviceData(){
        deviceData.clear()
        val devices = ArrayList<DeviceEntity>()
        if(nowRoom==null){
             devices.addAll( HomeDbUtils.getHomeSceneDevice(deviceEntityDao,homeInfo.homeId,0))
        }else{
            devices.addAll(HomeDbUtils.getHomeSceneRoomDevice(deviceEntityDao,homeInfo.homeId,nowRoom!!.roomId,0))
        }
        if(productTypeNode!=null){
            devices.forEach {
                // A top-level type matches devices of any of its child types
                if(productTypeNode!!.parentId==0L){
                    // If the group has no children list, no device passes the filter. A device
                    // whose type matches two children with the same id is added twice.
                    productTypeNode!!.children?.forEach { c_type->
                        if(it.typeId==c_type.id){
                            deviceData.add(it)
                        }
                    }
                }else{
                        // A child type keeps only devices whose typeId equals its own id.
                        if(it.typeId==productTypeNode!!.id){
                            deviceData.add(it)
                        }
                }
            }
        }else{
            deviceData.addAll(devices)
        }
        deviceCheckAdapter.notifyDataSetChanged()
        // Runs after every rebuild, so the state follows the filtered list rather than the raw
        // query.
        loadingView.setLoadingState(if(deviceData.isEmpty()) 2 else 3)
    }



    /**
     * Handles clicks routed here by view id.
     */
    fun onViewClick(view: View) {
        when (view.id) {
            R.id.pickAll -> {
                // The box is toggled first, and its new state decides whether the adapter selects
                // or clears every row.
                allCheck.isChecked = !allCheck.isChecked
                deviceCheckAdapter.selectAll(allCheck.isChecked)
            }
            R.id.multiConfig -> {
                // The dialog is only created in showInitData; a tap before that does nothing.
                if (this::productTypeDialog.isInitialized) {
                    productTypeDialog.show()
                }
            }
        }
    }
}
