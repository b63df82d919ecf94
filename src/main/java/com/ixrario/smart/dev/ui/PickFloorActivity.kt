/*
 * Lets the user tick floors from a fixed list and saves each chosen floor as a room of the current
 * home in the local database. The home is read from the "home_info" preference in setLayout, and
 * the nav bar's confirm button does the saving. The checked floors are sorted, turned into
 * RoomEntity rows with fresh node ids, written in one transaction, and then the screen closes.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.Floor
import com.ixrario.smart.dev.ui.adapter.PickFloorAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import kotlinx.android.synthetic.main.activity_pick_floor.*
import kotlinx.android.synthetic.main.layout_nav.*
import java.util.Collections

class PickFloorActivity : BaseActivity() {
    /**
     * The ids are 1 to 6 and 100 to 105, listed in pairs so the adapter shows them in this
     * interleaved order.
     */
    private var pickData = arrayListOf(
        Floor(1, "一楼"), Floor(100, "地面"),
        Floor(2, "二楼"), Floor(101, "负一层"),
        Floor(3, "三楼"), Floor(102, "负二层"),
        Floor(4, "四楼"), Floor(103, "负三层"),
        Floor(5, "五楼"), Floor(104, "负四层"),
        Floor(6, "六楼"), Floor(105, "负五层")

    )
    private lateinit var pickFloorAdapter: PickFloorAdapter
    private lateinit var home: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pick_floor)
        setNavTitle("选择楼层", true)
        setNavRight("确定", listener)

        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // The !! means the activity throws if no home info has been saved yet.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        pickFloorAdapter = PickFloorAdapter(this, pickData)

        pickList.adapter = pickFloorAdapter
    }

    private val listener = View.OnClickListener {
        if (it.id == navRight.id) {
            // An empty selection only shows a toast and saves nothing.
            if (pickFloorAdapter.checkFloors.isEmpty()) {
                toast("请选择楼层")
                return@OnClickListener
            }
            // The selection is copied and sorted by Floor's own compareTo, and that order decides
            // which floor gets which next node id.
            val sortTree = pickFloorAdapter.checkFloors.toList()
            Collections.sort(sortTree)
            saveFloorData(sortTree)
        }
    }

    private fun saveFloorData(floors: List<Floor>) {
        val rooms = mutableListOf<RoomEntity>()
        floors.forEach {
            val room = RoomEntity()
            room.homeId = home.homeId
            // Each floor takes the next id from IncreaseId in sorted order, with parentNode and
            // type both set to 0.
            room.node = IncreaseId.getNextNode()
            room.parentNode = 0
            room.type = 0
            room.name = it.name
            rooms.add(room)
        }
        // saveInTx writes all the rooms in one transaction, and the activity closes without
        // returning a result.
        roomEntityDao.saveInTx(rooms)
        finish()
    }
}
