/*
 * Lets the user pick a key layout and a room for a panel already stored locally, then registers
 * the panel with the server and saves the id it returns. setLayout loads the panel by the id
 * passed as "extra" and shows only the layout group that matches its current type. The click
 * listener records the chosen type and moves the check mark, or opens the room and name pickers,
 * whose results flow through onActivityResult into the shared panel object. addPanel sends a
 * request tagged "add" only once a type and a room are chosen, and the success handler stores the
 * returned id, saves the panel, opens the config screen and finishes.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.PanelEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.PanelEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.KeyPanel
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_panel_add2.*

class PanelAdd2Activity: BaseActivity() {
    private lateinit var panel : PanelEntity
    private lateinit var home: HomeBean
    lateinit var room: RoomEntity

    private lateinit var layoutArray: ArrayList<LinearLayout>
    private lateinit var panelEntityDao: PanelEntityDao
    private lateinit var roomEntityDao: RoomEntityDao

    // Lateinit with no initial view, so it is set on the first layout click and every use is
    // guarded by an isInitialized check.
    lateinit var checkTag: ImageView //按键布局选择的标记
    // Stays -1 until a layout is clicked, and addPanel refuses to submit while it is negative.
    private var type: Int = -1  //面板类型
    // Request code that onActivityResult uses to tell the room picker's result apart from the name
    // editor's.
    private val getSceneRoom = 5
    private val getSceneName = 1


    // Hides the previous mark, records the new type and mark, then shows the mark again. The
    // thousands digit of the type matches the layout group that setLayout shows, so keyThree2
    // gives 3002, which lies in layout3. The room and name clicks leave checkTag unchanged, so the
    // same mark is hidden and shown again.
    private val listener = View.OnClickListener{
        if (::checkTag.isInitialized) {
            checkTag.visibility = View.GONE
        }

        when (it.id) {
            keyOne.id -> {
                type = 1001
                checkTag =  keyOneCheck
            }
            keyTwo1.id -> {
                type = 2001
                checkTag =  keyTwo1Check
            }
            keyTwo2.id -> {
                type = 2002
                checkTag =  keyTwo2Check
            }
            keyThree1.id -> {
                type = 3001
                checkTag =  keyThree1Check
            }
            keyThree2.id -> {
                type = 3002
                checkTag =  keyThree2Check
            }
            keyThree3.id -> {
                type = 3003
                checkTag =  keyThree3Check
            }
            keyFour.id -> {
                type = 4001
                checkTag =  keyFourCheck
            }
            keyFive1.id -> {
                type = 5001
                checkTag =  keyFive1Check
            }
            keyFive2.id -> {
                type = 5002
                checkTag =  keyFive2Check
            }
            keySix1.id -> {
                type = 6001
                checkTag =  keySix1Check
            }
            keySix2.id -> {
                type = 6002
                checkTag =  keySix2Check
            }
            keySeven1.id -> {
                type = 7001
                checkTag =  keySeven1Check
            }
            keySeven2.id -> {
                type = 7002
                checkTag =  keySeven2Check
            }
            keyEight.id -> {
                type = 8001
                checkTag =  keyEightCheck
            }
            updateRoom.id -> {
                startActivityForResult(Intent(this@PanelAdd2Activity, SelectRoomActivity::class.java),getSceneRoom )
            }
            updateName.id -> {
                val intent = Intent(this@PanelAdd2Activity, InputEditActivity::class.java)
                // Passes the current panel name so the editor can start from it.
                intent.putExtra("extra", InputExtra("面板名称", "请输入面板名称", panel.panelName))
                startActivityForResult(intent, getSceneName)
            }
        }
        if (::checkTag.isInitialized) {
            checkTag.visibility = View.VISIBLE
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_add2)
        setNavTitle("面板设置", true)
        setNavRight("确定", View.OnClickListener { addPanel() })

        // The !! throws if no home info has been stored under "home_info".
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        panelEntityDao = DbManager.getDaoSession(this).panelEntityDao

        // Falls back to 0 when no id was passed, and the loaded entity is assigned straight to the
        // non-null panel field.
        val intExtra = intent.getLongExtra("extra", 0)
        panel = panelEntityDao.load(intExtra)
        panelName.text = panel.panelName
        // Maps the type to a layout index, for example 3002 / 1000 - 1 = 2, which is layout3. A
        // type below 1000 or above 8999 falls outside the range, and all groups keep their XML
        // visibility.
        val layoutPosition = (panel.type / 1000) - 1

        layoutArray = arrayListOf(layout1, layout2, layout3, layout4, layout5, layout6, layout7, layout8)
        //显示对应的布局
        if (layoutPosition in 0 until layoutArray.size) {
            layoutArray.forEach {
                it.visibility = View.GONE
            }
            layoutArray[layoutPosition].visibility = View.VISIBLE
        }
        LogUtils.error(mTAG, gson.toJson(panel))
    }

    private fun addPanel() {
        CommonUtils.hideSoftInput(this, currentFocus)
        if (type < 0) {
            toast("请选择面板布局")
            return
        }
        // room is set only by a successful room-picker result, so the user must pick a room here
        // even if the stored panel already has one.
        if (!this::room.isInitialized) {
            toast("请选择房屋")
            return
        }
        // These changes live only in memory until the "add" response arrives and the panel is
        // saved.
        panel.type = type  //面板类型
        panel.supportSense = senseSupport.isChecked //是否支持感应

        val body = KeyPanel(panel.homeId, panel.roomId, panel.gatewayId, panel.panelName, type, panel.addr, senseSupport.isChecked)
        val token = SPUtils.getInstance().getString("user_token")
        // The "add" tag routes the response to the matching branch in onApiResponseSuccess.
        enqueueCall(token?.let { RetrofitUtils.debugApi.addPanel(it, body) }, "add")
    }

    override fun addViewListener() {
        keyOne.setOnClickListener(listener)
        keyTwo1.setOnClickListener(listener)
        keyTwo2.setOnClickListener(listener)
        keyThree1.setOnClickListener(listener)
        keyThree2.setOnClickListener(listener)
        keyThree3.setOnClickListener(listener)
        keyFour.setOnClickListener(listener)
        keyFive1.setOnClickListener(listener)
        keyFive2.setOnClickListener(listener)
        keySix1.setOnClickListener(listener)
        keySix2.setOnClickListener(listener)
        keySeven1.setOnClickListener(listener)
        keySeven2.setOnClickListener(listener)
        keyEight.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        updateName.setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag) {
            "add" -> {
                toast(msg)
                //创建面板成功后返回面板id
                val panelItem = gson.fromJson(data, KeyPanelItem::class.java)
                // The server's new id for the panel becomes its panelId before saving.
                panel.panelId = panelItem.id
                // Persists the new id together with the chosen type, sense flag, room and name.
                panelEntityDao.saveInTx(panel)
                startActivity(Intent(this@PanelAdd2Activity, PanelConfigActivity::class.java).putExtra("extra",  KeyPanelItem(panel)))
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled pickers are ignored and leave the panel as it was.
        if(resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                getSceneRoom -> {
                    if (data != null) {
                        val roomId = data.getLongExtra("result", 0)
                        val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                        // An id that matches no stored room leaves room unset, so addPanel keeps
                        // asking for one.
                        room?.let {
                            this.room = room
                            sceneRoom.text = room.name
                            panel.roomId = it.roomId
                            panel.roomName = it.name
                        }
                    }
                }
                getSceneName -> {
                    if (data != null) {
                        val panelName = data.getStringExtra("result")
                        // A missing or unchanged name leaves the label and the entity untouched.
                        if (panelName != null && panelName != panel.panelName) {
                            this.panelName.text = panelName
                            panel.panelName = panelName
                        }
                    }
                }
            }
        }
        // Called for every result, including ones with other request codes.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
