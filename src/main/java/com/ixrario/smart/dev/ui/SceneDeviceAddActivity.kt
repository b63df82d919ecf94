/*
 * Lets the user pick devices of the stored home, grouped by floor and room, and returns the picks
 * to the calling screen. setLayout loads the home from preferences and gets the room and device
 * DAOs, which showInitData and getDeviceData then use. showInitData gives the adapter the shared
 * selected and floorData lists, then fills floorData. Tapping the right nav action puts the
 * adapter's selected list in the intent and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.FloorDevice
import com.ixrario.smart.dev.ui.adapter.SceneDeviceAddAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.ui.recycleview.VerticalDecoration
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_scene_device_add.*
import java.io.Serializable

class SceneDeviceAddActivity : BaseActivity() {
    private lateinit var home: HomeBean

    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var deviceEntityDao: DeviceEntityDao

    private lateinit var sceneDeviceAddAdapter: SceneDeviceAddAdapter
    private val floorData: ArrayList<FloorDevice> = ArrayList<FloorDevice>()
    private val selected = ArrayList<Long>()
    /**
     * Maps a roomId to that room's devices; rebuilt on each load so rooms can be matched by
     * roomId.
     */
    private val roomDevice = HashMap<Long, ArrayList<DeviceEntity>>()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_add)
        setNavTitle("添加设备", true)
        setNavRight("保存", listener)

        // The !! throws if no "home_info" entry is stored, so this screen needs a home to be saved
        // first.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            // Only the right nav action is handled; any other view id does nothing.
            findViewById<TextView>(R.id.navRight).id -> {
                toast("选择" + sceneDeviceAddAdapter.selected.size + "个设备")
                val intent = Intent()
                // The selection goes back under "result" with RESULT_OK, so the caller reads it in
                // its activity result.
                intent.putExtra("result", sceneDeviceAddAdapter.selected as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun showInitData() {
        sceneDeviceAddAdapter = SceneDeviceAddAdapter(this, selected, floorData)
        deviceList.adapter = sceneDeviceAddAdapter
        deviceList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        deviceList.addItemDecoration(VerticalDecoration(CommonUtils.dp2px(this, 4f)))
        getDeviceData()
    }

    // 楼层数据装载
    private fun getDeviceData() {
        // Clearing both collections first keeps a repeated load from adding duplicate groups.
        floorData.clear()
        roomDevice.clear()
        // 将未分配房间设备也加入进来
        val devices: ArrayList<DeviceEntity> = ArrayList<DeviceEntity>()
        HomeDbUtils.getHomeTaskDevice(deviceEntityDao, home.homeId)?.forEach {
            val roomId = it.roomId
            // A null or non-positive roomId, for example 0, counts as unassigned and goes into the
            // separate list.
            if (roomId != null && roomId > 0) {
                //将一个房间下的设备放到一起
                if (roomDevice.containsKey(roomId)) {
                    roomDevice[roomId]?.add(it)
                } else {
                    roomDevice.put(roomId, arrayListOf(it))
                }
            } else {
                devices.add(it)
            }
        }

        val floors = HomeDbUtils.getFloorRoomData(roomEntityDao, home.homeId)
        floors.forEach { floor ->
            floor.rooms?.forEach { room ->
                if (roomDevice.containsKey(room.roomId)) {
                    // A group is added only for a room that has devices, titled like "floor·room";
                    // a device whose roomId matches no listed room is not shown.
                    floorData.add(FloorDevice(
                        room.id, room.roomId, room.node
                        , floor.name + "·" + room.name, roomDevice[room.roomId]!!
                    ))

                }

            }
        }

        // Unassigned devices form one last group with ids 0, added only if there are any.
        if (!devices.isEmpty())
            floorData.add(FloorDevice(0, 0, 0, "未分配房间", devices))

        sceneDeviceAddAdapter.notifyDataSetChanged()
    }
}
