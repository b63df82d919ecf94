/*
 * Lets the user pick one device of the current home and returns its id to the caller. Rooms of the
 * home are loaded first to build floor entries and a map from parent node to room ids. Devices are
 * then grouped by room and copied into each floor whose node owns those rooms. The adapter shares
 * the floorData list, so both loads must finish before it is notified.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.FloorDevice
import com.ixrario.smart.dev.ui.adapter.SelectDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.recycleview.VerticalDecoration
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_scene_device_add.*

class SelectDeviceActivity : BaseActivity() {
    // Read from stored preferences in setLayout; the non-null assertion throws if no home_info
    // entry is stored.
    private lateinit var home: HomeBean
    private var floorData: ArrayList<FloorDevice> = ArrayList()
    // Maps the parent node of each non-floor room to the room ids under it; getRoomData fills it
    // and getDeviceData reads it.
    private var nodeMap: HashMap<Long, ArrayList<Long>> = HashMap()
    // Holds the home's devices, keyed by each device's roomId.
    private var roomDevice: HashMap<Long, ArrayList<DeviceEntity>> = HashMap()

    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var deviceEntityDao: DeviceEntityDao

    private lateinit var sceneDeviceAddAdapter: SelectDeviceAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_add)
        setNavTitle("选择设备", true)
        val temp =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        home = temp!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao

        // The adapter holds this same list, so later changes to floorData show once
        // notifyDataSetChanged is called.
        sceneDeviceAddAdapter = SelectDeviceAdapter(this, floorData)
        deviceList.adapter = sceneDeviceAddAdapter
        val ms = LinearLayoutManager(this)
        ms.orientation = RecyclerView.VERTICAL
        deviceList.layoutManager = ms
        deviceList.addItemDecoration(VerticalDecoration(CommonUtils.dp2px(this, 4f)))

    }

    override fun addViewListener() {
        sceneDeviceAddAdapter.recyclerViewItemListener =
            object : RecyclerViewItemListener<DeviceEntity> {
                // Hands the picked device's id back under the result key and closes the screen.
                override fun onItemClick(position: Int, value: DeviceEntity) {
                    val intent = Intent()
                    intent.putExtra(
                        "result", value.id
                    )
                    setResult(RESULT_OK, intent)
                    finish()
                }

            }
    }

    override fun showInitData() {
        // Order matters: getDeviceData reads the floors and nodeMap that this call builds.
        getRoomData()
        getDeviceData()
    }

    private fun getRoomData() {
        floorData.clear()
        val query =
            roomEntityDao.queryBuilder().where(RoomEntityDao.Properties.HomeId.eq(home.homeId))
                .list()
        // Type 0 entries are floors; the others are rooms grouped under their parent node
        query?.forEach {
            if (it.type == 0) {
                floorData.add(
                    FloorDevice(
                        it.id, it.roomId, it.node, it.name,
                        ArrayList()
                    )
                )
            } else {
                // Several rooms under one parent node accumulate in the same list rather than
                // replacing each other.
                if (nodeMap.containsKey(it.parentNode)) {
                    nodeMap[it.parentNode]?.add(it.roomId)
                } else {
                    nodeMap[it.parentNode] = arrayListOf(it.roomId)
                }
            }
        }
    }

    private fun getDeviceData() {
        roomDevice.clear()
        val query =
            deviceEntityDao.queryBuilder().where(DeviceEntityDao.Properties.HomeId.eq(home.homeId))
                .list()

        if (query != null) {
            query.forEach {
                if (roomDevice.containsKey(it.roomId)) {
                    roomDevice[it.roomId]?.add(it)
                } else {
                    roomDevice[it.roomId] = arrayListOf(it)
                }
            }
            // Collect the devices of every room on a floor into that floor
            floorData.forEach {
                // For example, a floor with node 5 and rooms 11 and 12 whose parentNode is 5 gets
                // the devices of both rooms appended. Devices whose room sits under no floor node
                // appear nowhere.
                nodeMap[it.node]?.forEach { roomId ->
                    roomDevice[roomId]?.let { devices ->
                        it.devices.addAll(devices)
                    }
                }
            }
            // The adapter is only notified when the device query returned a list.
            sceneDeviceAddAdapter.notifyDataSetChanged()
        }

    }


}
