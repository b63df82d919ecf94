/*
 * Screen for managing the floors of the home stored under "home_info": listing, adding, renaming,
 * drag-reordering and deleting them, each floor being a RoomEntity row. setLayout loads the DAO
 * and home, binds the adapter to floorData and loads the list, and addViewListener then wires the
 * add button and the adapter's move and menu callbacks. Each change is written through
 * roomEntityDao, after which showFloorData reloads from the database. Renaming goes through
 * InputEditActivity for a result, with the floor field holding the edited entity until
 * onActivityResult, which also copies the new name into that floor's rooms.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.adapter.FloorRecyclerAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.SlideRecyclerView
import com.elvarel.frame.utils.CommonUtils
import java.util.ArrayList
import java.util.concurrent.Executors

class AddFloorActivity:BaseActivity() {
    /**
     * Backing list shared with the adapter; it is refilled in place so the adapter keeps the same
     * reference.
     */
    private val floorData = ArrayList<RoomEntity>()
    private lateinit var floorRecyclerAdapter:FloorRecyclerAdapter
    lateinit var roomEntityDao: RoomEntityDao
    /**
     * Must be assigned before a result for getFloorName arrives, since onActivityResult writes to
     * it.
     */
    lateinit var floor: RoomEntity
    private lateinit var home: HomeBean
    /**
     * Request code for the rename screen.
     */
    val getFloorName = 1
    /**
     * Runs reorder writes off the main thread.
     */
    val cachedThreadPool = Executors.newCachedThreadPool()
    private val listener =object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@AddFloorActivity,this@AddFloorActivity.currentFocus)
            when(v.id){
                findViewById<Button>(R.id.addFloor).id-> {
                    // Only an empty field is rejected; the text is passed on untrimmed.
                    if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.floorName).text)) {
                        toast("请输入楼层")
                        return
                    }
                    addFloor(findViewById<ClearAbleEditText>(R.id.floorName).text.toString())
                }

            }
        }

    }
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_add_floor)
        this.setNavTitle("添加楼层", true)
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // The !! makes setup throw if no home info has been saved.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        floorRecyclerAdapter = FloorRecyclerAdapter(this, floorData)
        findViewById<SlideRecyclerView>(R.id.floorList).adapter = floorRecyclerAdapter
        findViewById<SlideRecyclerView>(R.id.floorList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        //滑动控制
        val callback = ItemCallback(floorRecyclerAdapter)
        // ItemCallback drives drag reordering on the adapter, which reports the new order through
        // onItemMove.
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById<SlideRecyclerView>(R.id.floorList))
        showFloorData()
    }

    private fun showFloorData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorList(this.roomEntityDao, home.homeId))
        floorRecyclerAdapter.notifyDataSetChanged()
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.addFloor).setOnClickListener(listener)
        floorRecyclerAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<RoomEntity> {
            // Renumbers sortIndex to list position, so the third item gets 2, then saves the whole
            // list in one transaction on the pool.
            override fun onItemMove(data: ArrayList<RoomEntity>) {
                cachedThreadPool.submit(Runnable {
                    data.forEachIndexed { index, entity ->
                        entity.sortIndex = index
                    }
                    roomEntityDao.updateInTx(data)
                })
            }

            // The tag selects the action: "delete" asks for confirmation, "edit" opens the rename
            // screen with the current name prefilled.
            override fun onItemMenuClick(tag: String,position: Int, value: RoomEntity) {
                when(tag){
                    "delete"->{
                        this@AddFloorActivity.showDeleteConfirm(value)
                    }
                    "edit"->{
                        this@AddFloorActivity.floor = value
                        val intent = Intent(this@AddFloorActivity, InputEditActivity::class.java)
                        intent.putExtra("extra", InputExtra("楼层名称", "请输入楼层名称", value.name))
                        this@AddFloorActivity.startActivityForResult(intent, this@AddFloorActivity.getFloorName)
                    }
                }
            }

        })
    }

    fun showDeleteConfirm(room: RoomEntity) {
        val homeId = home.homeId
        // A floor counts as empty only when no rooms are found for this home under the floor's
        // node.
        var noThing = HomeDbUtils.getFloorRooms(this.roomEntityDao, homeId, room.node).isEmpty()
        if (!noThing){
            toast("请先删除楼层下房间")
            return
        }
        ConfirmDialog(this,"是否删除楼层${room.name}？",object: DialogConfirmListener{
            override fun onDialogConfirm(confirm: Boolean, value: Any?) {
                if (confirm) {
                    // Marks the row with flag -1 instead of deleting it.
                    room.flag = -1
                    roomEntityDao.updateInTx(room)
                    showFloorData()
                }
            }
        }).show()
    }

    /**
     * Creates a floor with parentNode 0 and type 0, and uses its new node as the sort index, so
     * node 7 gives sortIndex 7.
     */
    private fun addFloor(floor: String) {
        val entity = RoomEntity()
        entity.homeId = home.homeId
        entity.node = IncreaseId.getNextNode()
        entity.parentNode = 0
        entity.type = 0
        entity.name = floor
        entity.sortIndex = entity.node.toInt()
        roomEntityDao.saveInTx(entity)
        findViewById<ClearAbleEditText>(R.id.floorName).setText("")
        // Saves the time of this change under "room_change"; deleting and reordering do not update
        // it.
        SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())

        showFloorData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on RESULT_OK for the rename request with a non-null "result" extra; other
        // results just reach super.
        if (resultCode == Activity.RESULT_OK&&requestCode == getFloorName){
            if (data!=null){
                var newValue = data.getStringExtra("result")
                if (newValue!=null){
                    floor.name = newValue
                    roomEntityDao.updateInTx(floor)
                    // Saves the floor first, then propagates the new name to its rooms before
                    // reloading.
                    updateFloorName(floor)
                    showFloorData()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets parentName on every room of the floor to its new name, saves them in one transaction
     * and records the change time.
     */
    private fun updateFloorName(floor: RoomEntity){
        HomeDbUtils.getFloorRooms(roomEntityDao,home.homeId,floor.node)?.apply {

            forEach {
                it.parentName = floor.name
            }
            roomEntityDao.updateInTx(this)
            SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())
        }
    }

}
