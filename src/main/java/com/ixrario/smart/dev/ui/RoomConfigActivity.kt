/*
 * Lets the user manage the floors and rooms of the home stored under "home_info", keeping them in
 * the local RoomEntity table and uploading them to the server. Each floor becomes a pager tab, and
 * a room picked from IconsActivity is saved under the currently selected floor. Saving a room
 * stamps "room_change" and a successful upload stamps "room_upload". Leaving the screen compares
 * these two stamps to decide whether to offer an upload first. After an upload, the room list is
 * fetched back and stored before the activity closes.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.ui.adapter.FloorPagerAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

class RoomConfigActivity : BaseActivity() {

    /**
     * Request code for IconsActivity, matched in onActivityResult.
     */
    private val getRoomIcon = 2

    /**
     * Floors for the pager; the adapter holds this same list, so it is only ever changed in place.
     */
    private var floorData: ArrayList<RoomEntity> = arrayListOf()
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var home: HomeBean

    private lateinit var floorPagerAdapter: FloorPagerAdapter

    private val listener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            CommonUtils.hideSoftInput(this@RoomConfigActivity, currentFocus)
            // Each branch compares the clicked view's id with the id of the view looked up from
            // the layout.
            when (view?.id) {
                findViewById<ImageButton>(R.id.navIcon).id -> {
                    // With no floors yet, the nav icon opens floor picking; once floors exist it
                    // opens floor adding instead.
                    if (floorData.isEmpty()) {
                        startActivity(Intent(this@RoomConfigActivity, PickFloorActivity::class.java))
                    } else {
                        startActivity(Intent(this@RoomConfigActivity, AddFloorActivity::class.java))
                    }
                }

                findViewById<TextView>(R.id.navRight).id -> {
                    uploadRoom()
                }

                findViewById<ImageView>(R.id.addItem).id -> {
                    // A room needs a parent floor, and addFloorRoom indexes floorData by the
                    // selected tab, so adding is refused while the list is empty.
                    if (floorData.isEmpty()) {
                        toast("请先点击右上角添加楼层")
                        return
                    }
                    startActivityForResult(
                        Intent(this@RoomConfigActivity, IconsActivity::class.java)
                            .putExtra("extra", "room")
                            .putExtra("flag", true),
                        getRoomIcon
                    )
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_room_config)

        findViewById<TextViewPlus>(R.id.navTitle).text = "房间管理"
        // Tapping the title goes through the same upload check as the back key.
        findViewById<TextViewPlus>(R.id.navTitle).setOnClickListener {
            checkUpload()
        }
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("上传", listener)

        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        floorPagerAdapter = FloorPagerAdapter(supportFragmentManager, floorData)
        findViewById<ViewPager>(R.id.floorPager).adapter = floorPagerAdapter
        findViewById<TabLayout>(R.id.floorIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.floorPager))

        // If no rows for this home exist in the table, floor picking opens straight away.
        if (roomEntityDao.queryBuilder().where(RoomEntityDao.Properties.HomeId.eq(home.homeId)).count() <= 0) {
            startActivity(Intent(this@RoomConfigActivity, PickFloorActivity::class.java))
        }

    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows floors added in the floor activities after returning from
        // them.
        showRoomData()
    }


    private fun uploadRoom() {
        if (floorData.isNotEmpty()) {
            showLoading()
            // The "upload" tag routes the server reply to the matching branch of the response
            // callbacks.
            enqueueCall(
                SPUtils.getInstance().getString("user_token")?.let {
                    RetrofitUtils.debugApi.uploadHomeRoom(
                        it,
                        HomeDbUtils.getUploadRooms(roomEntityDao, home.homeId),
                    )
                }, "upload"
            )
        } else {
            toast("无房间数据")
        }
    }

    private fun showRoomData() {
        // The list is cleared and refilled rather than replaced, so the adapter's reference stays
        // current.
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorList(roomEntityDao, home.homeId))
        floorPagerAdapter.notifyDataSetChanged()
    }

    override fun addViewListener() {
        findViewById<ImageView>(R.id.addItem).setOnClickListener(this@RoomConfigActivity.listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        dismissLoading()
        when (tag) {
            "upload" -> {
                dismissLoading()
                toast("上传成功")
                // Marks the upload as newer than any change, so checkUpload will no longer prompt.
                SPUtils.getInstance().setLong("room_upload", System.currentTimeMillis())
                // Reloads the server's room list, whose "rooms" reply saves it locally and then
                // closes the screen.
                getRoomData()
            }

            "rooms" -> {
                val rooms: java.util.ArrayList<RoomBean>? =
                    gson.fromJson(
                        data,
                        object : TypeToken<java.util.ArrayList<RoomBean>>() {}.type
                    )
                // A null parse result skips saving, but the activity still finishes.
                rooms?.let { HomeDbUtils.saveRoomData(roomEntityDao, home.homeId, it) }
                finish()
            }

            else -> {}
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // A failed call only hides the loading indicator, and the user stays on the screen.
        dismissLoading()
        when (tag) {
            "upload" -> {
            }

            else -> {}
        }
    }

    private fun getRoomData() {
        enqueueCall(
            SPUtils.getInstance().getString("user_token")?.let {
                RetrofitUtils.homeApi.getHomeRoomList(it, home.homeId)
            }, "rooms"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                getRoomIcon -> {
                    // The picked icon comes back as a parcelable under "result", and a missing
                    // extra adds nothing.
                    data?.getParcelableExtra<IconItem>("result")?.let {
                        addFloorRoom(it)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun addFloorRoom(data: IconItem) {
        // Adds one room (type 1) whose parent fields come from the floor at the selected tab. Its
        // sort index is its node value as an Int.
        roomEntityDao.saveInTx(
            RoomEntity().apply {
                homeId = home.homeId
                node = IncreaseId.getNextNode()
                parentNode = floorData[findViewById<TabLayout>(R.id.floorIndicator).selectedTabPosition].node
                parentName = floorData[findViewById<TabLayout>(R.id.floorIndicator).selectedTabPosition].name
                type = 1
                name = data.name
                imageIcon = data.imageUrl
                sortIndex = node.toInt()
            }
        )
        // Stamping the change makes checkUpload ask for an upload before leaving.
        SPUtils.getInstance().setLong("room_change", System.currentTimeMillis())
        showRoomData()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back is consumed here so leaving always goes through checkUpload.
            KeyEvent.KEYCODE_BACK -> {
                checkUpload()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun checkUpload() {
        // Prompts only when the last change is later than the last upload. For example, a change
        // at 5000 and an upload at 4000 show the dialog, while an upload at 6000 finishes at once.
        if (SPUtils.getInstance().getLong("room_upload") < SPUtils.getInstance().getLong("room_change")) {
            ConfirmDialog(this, "是否上传房间信息？", object : DialogConfirmListener {
                override fun onDialogConfirm(result: Boolean, data: Any?) {
                    if (result) {
                        // Confirming does not finish here; the activity closes after the upload
                        // succeeds and the follow-up room fetch returns.
                        uploadRoom()
                    } else {
                        finish()
                    }
                }
            }).show()
        } else {
            finish()
        }
    }
}
