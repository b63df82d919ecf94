/*
 * Lets the user pick one device from the current home and returns its id to the calling screen. A
 * left list shows the home's floors and rooms, and an "all devices" toggle sits beside it; the
 * chosen room, held in nowRoom, filters a device query whose rows fill the right-hand list. Both
 * lists are backed by lists this activity owns and refills in place. onResume reloads rooms before
 * devices, and every room change triggers a new device query.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.adapter.DeviceItemPickAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloor2Adapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

import kotlinx.android.synthetic.main.activity_panel_device_pick.*

/**
 * 面板关联设备ui
 */
class PanelDevicePickActivity : BaseActivity() {

    private lateinit var homeInfo: HomeBean
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var leftFloorAdapter: LeftFloor2Adapter//楼栋适配器
    private lateinit var deviceCheckAdapter: DeviceItemPickAdapter//设备适配器

    private var nowRoom: RoomEntity? = null
    // Shared with deviceCheckAdapter by reference, so it is cleared and refilled rather than
    // replaced, and the adapter must be notified after each refill.
    private val deviceData = ArrayList<DeviceEntity>()
    private val floorData = ArrayList<FloorRoom>()
    // Radio button last checked in the room list; null after "all devices" is chosen, so a later
    // room pick has nothing to uncheck.
    private var selectView: RadioButton? = null

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_device_pick)
        setNavTitle("关联设备", true)
        homeInfo = SPUtils.getInstance()
            .getJsonInfo<HomeBean>("home_info", HomeBean::class.java)!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        deviceCheckAdapter = DeviceItemPickAdapter(this, deviceData)
        deviceList.adapter = deviceCheckAdapter//设备列表
        deviceList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        leftFloorAdapter = LeftFloor2Adapter(this, floorData)
        roomList.adapter = leftFloorAdapter//左侧列表
    }

    override fun onResume() {
        super.onResume()
        // Rooms load first because getRoomData may set nowRoom, which getDeviceData then filters
        // on.
        getRoomData()
        getDeviceData()
    }

    /**
     * 获取房间数据
     */
    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        // With no floors or an empty first floor, nowRoom keeps whatever value it already had.
        if (floorData.isNotEmpty() && floorData[0].rooms.isNotEmpty()) {
            nowRoom = floorData[0].rooms[0]//默认第一个房间
        }
        leftFloorAdapter.notifyDataSetChanged()
    }

    override fun addViewListener() {
        /**
         * 点击左侧楼栋房间
         */
        leftFloorAdapter.pickRoomListener = (object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                // Unchecks the previous room's radio by hand so only one room in the list stays
                // checked.
                selectView?.isChecked = false
                selectView = radio
                radio.isChecked = true
                allDevices.isChecked = false
                nowRoom = room
                getDeviceData()
            }
        })
        allDevices.setOnClickListener {
            selectView?.isChecked = false
            selectView = null
            allDevices.isChecked = true
            // A null room makes getDeviceData drop the room filter and list every matching device
            // in the home.
            nowRoom = null
            getDeviceData()
        }
        /**
         * 点击设备项
         */
        deviceCheckAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemClick(position: Int, value: DeviceEntity) {
                val intent = Intent()
                // The caller receives the tapped device's id under the "result" extra together
                // with RESULT_OK.
                intent.putExtra("result", value.id)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * 获取设备数据
     */
    private fun getDeviceData() {
        deviceData.clear()
        // Both branches apply the same filters, and the room branch adds one more on roomId.
        val query = deviceEntityDao.queryBuilder()
        if (nowRoom == null) {
            // St must lie strictly between 10000 and 19999, so 10001 and 19998 pass while 10000
            // and 19999 do not. DeviceId must be non-null and not 0, and Flag must be 0.
            query.where(
                DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                DeviceEntityDao.Properties.St.gt(10000),
                DeviceEntityDao.Properties.St.lt(19999),
                DeviceEntityDao.Properties.DeviceId.isNotNull(),
                DeviceEntityDao.Properties.DeviceId.notEq(0),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
        } else {
            query.where(
                DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                DeviceEntityDao.Properties.St.gt(10000),
                DeviceEntityDao.Properties.St.lt(19999),
                DeviceEntityDao.Properties.RoomId.eq(nowRoom!!.roomId),
                DeviceEntityDao.Properties.DeviceId.isNotNull(),
                DeviceEntityDao.Properties.DeviceId.notEq(0),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
        }
        deviceData.addAll(query.list())
        deviceCheckAdapter.notifyDataSetChanged()
        // The loading view gets state 2 when no device matches and state 3 otherwise.
        loadingView.setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }
}
