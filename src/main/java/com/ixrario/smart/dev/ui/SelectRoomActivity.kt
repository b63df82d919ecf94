/*
 * Shows the rooms of the saved home and returns the id of the room the user taps. setLayout reads
 * the home from SPUtils under "home_info" and binds the room adapter. showInitData then fills
 * homeRooms through HomeDbUtils for that home's id. A tap in the list ends the activity with
 * RESULT_OK and the room id under "result".
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.adapter.RoomManageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import java.io.Serializable

class SelectRoomActivity: BaseActivity() {
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var home: HomeBean
    private lateinit var roomManageAdapter: RoomManageAdapter
    private val homeRooms = ArrayList<FloorRoom>()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_room_manage)
        setNavTitle("选择房间", true)
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // A saved home is a precondition, because the non-null assertion throws if "home_info"
        // yields null.
        SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java)!!.also { home = it }
        roomManageAdapter = RoomManageAdapter(this, homeRooms)
        findViewById<ListView>(R.id.roomList).adapter = roomManageAdapter
    }

    override fun showInitData() {
        // Clearing before addAll keeps repeated calls from duplicating rooms in the list that the
        // adapter shares.
        homeRooms.clear()
        homeRooms.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao,home.homeId))
        roomManageAdapter.notifyDataSetChanged()
        // The loading view gets state 2 when the home has no rooms and state 3 otherwise.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (homeRooms.isEmpty()) 2 else 3)

    }

    override fun addViewListener() {
        roomManageAdapter.onItemListener = (object :ListItemListener<FloorRoom>{
            override fun onItemMenuClick(tag: String, position: Int, value: FloorRoom) {
                val intent = Intent()
                // The id is cast to Serializable? so that the Serializable overload of putExtra is
                // the one used.
                intent.putExtra("result", value.roomId as Serializable?)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }
}
