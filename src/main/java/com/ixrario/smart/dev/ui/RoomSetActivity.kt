/*
 * Lets the user edit one stored room: rename it, change its icon, move it to another floor, or
 * flag it as deleted. setLayout loads the room by the id in the "extra" long extra and fills the
 * views, and showInitData reads the same home's floors for the floor picker. Each edit writes the
 * whole room back through the DAO, then stores the current time under "room_change" in SPUtils.
 * New names and icons arrive in onActivityResult, told apart by the getRoomName and getRoomIcon
 * request codes.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import kotlinx.android.synthetic.main.activity_room_set.*

class RoomSetActivity : BaseActivity() {
    // Request codes for startActivityForResult, matched again in onActivityResult, so the two
    // values must stay different.
    val getRoomName = 1
    val getRoomIcon = 2

    private lateinit var roomEntityDao: RoomEntityDao

    private lateinit var room: RoomEntity
    // Floors of the room's home, filled in showInitData; when it is empty the floor button shows a
    // toast instead of the picker.
    private var floorData: ArrayList<RoomEntity> = ArrayList()

    override fun setLayout(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_room_set)
        setNavTitle("房间设置", true)
        val daoSession = DbManager.getDaoSession(this)
        roomEntityDao = daoSession.roomEntityDao
        // Id of the room to edit; a missing extra reads as 0.
        val extra = intent.getLongExtra("extra", 0L)
        room = roomEntityDao.load(extra)

        Glide.with(this)
                .load(room.imageIcon)
                .apply(GlideUtils.loadRoomOptions())
                .into(roomIcon)
        roomName.text = room.name
        roomFloor.text = room.parentName


    }

    override fun addViewListener() {
        updateName.setOnClickListener(listener)
        roomIcon.setOnClickListener(listener)
        roomDelete.setOnClickListener(listener)
        updateFloor.setOnClickListener(listener)
    }

    override fun showInitData() {
        // Reads room.homeId, so room must already be loaded by setLayout.
        floorData.addAll(HomeDbUtils.getFloorList(roomEntityDao, room.homeId))
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            updateName.id ->
                startActivityForResult(Intent(this, InputEditActivity::class.java).putExtra("extra",
                        InputExtra("房间名称", "请输入房间名称", room.name)), getRoomName)
            roomIcon.id ->
                startActivityForResult(Intent(this, IconsActivity::class.java).putExtra("extra", "room"), getRoomIcon)
            roomDelete.id ->
                ConfirmDialog(this, "是否删除该房间？", object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            // Soft delete: the room is only flagged, not removed from the database
                            room.flag = -1
                            roomEntityDao.updateInTx(room)
                            toast("删除成功")
                            // Every edit on this screen writes the current time under this same
                            // key.
                            SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())
                            finish()
                        }
                    }
                }).show()
            updateFloor.id ->
                if (floorData.size > 0) {
                    MenuListDialog<RoomEntity>(this).setMenuItems(floorData, object : MenuListDialog.OnMenuItemClickedListener<RoomEntity> {
                        override fun menuItemClicked(value: RoomEntity, position: Int) {
                            roomFloor.text = value.name

                            // The room takes the chosen floor's node as its parent and copies its
                            // name, which setLayout later shows as the floor label.
                            room.parentNode = value.node
                            room.parentName = value.name
                            roomEntityDao.updateInTx(room)
                            SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())

                        }
                    }).show()

                } else {
                    toast("无楼层信息")
                }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result, or one with no "result" string, leaves the room and views unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getRoomName) {
                val result = data?.getStringExtra("result")
                if (result != null) {
                    roomName.text = result
                    room.name = result
                    roomEntityDao.updateInTx(room)
                    SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())

                }
            } else if (requestCode == getRoomIcon) {
                val result = data?.getStringExtra("result")
                if (result != null) {
                    // If the chosen icon cannot be loaded, the lamp mipmap is shown, but the
                    // string is still saved to the room.
                    Glide.with(this)
                            .load(result)
                            .error(R.mipmap.ic_device_lamp)
                            .into(roomIcon)
                    room.imageIcon = result
                    roomEntityDao.updateInTx(room)
                    SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
