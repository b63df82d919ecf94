/*
 * Screen for one room. It reads the RoomBean from the "extra" intent and shows the room's pages in
 * a ViewPager linked to a TabLayout. The nav icon opens room settings. Service responses whose
 * type contains a hyphen are posted to the activity-scoped DeviceVModel's deviceRefresh; other
 * responses are ignored.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.ui.adapter.RoomPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.vmodel.DeviceVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.google.android.material.tabs.TabLayout
import com.elvarel.frame.utils.CommonUtils

class RoomActivity : BaseActivity() {
    private lateinit var room: RoomBean
    private lateinit var deviceVModel: DeviceVModel

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_room)
        setNavIcon(R.mipmap.ic_home_setting,listener)
        // Throws if the intent carries no room.
        room = intent.getParcelableExtra("extra")!!
        setNavTitle(room.name, true)
        findViewById<ViewPager>(R.id.roomPager).adapter = RoomPageAdapter(supportFragmentManager, room)
        findViewById<TabLayout>(R.id.roomIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.roomPager))
        // serviceResponse reads this lateinit, so it is set before startKeepService starts
        // delivering responses.
        deviceVModel = ViewModelProvider(this).get(DeviceVModel::class.java)
        startKeepService()
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        if (it.id == findViewById<ImageButton>(R.id.navIcon).id) {
            // RoomSetActivity reads the room's local row id.
            val rowId = HomeDbUtils.getRoomByRoomId(DbManager.getDaoSession(this).roomEntityDao, room.roomId)?.id ?: 0L
            // When no local row matches the roomId, 0 is sent.
            startActivity(Intent(this, RoomSetActivity::class.java).putExtra("extra", rowId))
        }
    }
    override fun serviceResponse(type: String, response: String) {
        if (type.contains("-")) {
            // postValue works from any thread; several posts before the main thread dispatches
            // keep only the last type.
            deviceVModel.deviceRefresh.postValue(type)
        }
    }
}
