/*
 * Lets the user register one or more key panels for the current home by entering hexadecimal
 * addresses, picking a layout tile and choosing a room, then sends them to the server. The layout
 * choice lives in `type` and `checkTag`, which the shared tile listener sets. The room comes
 * either from the launching intent's "rd" id or from the result of `SelectRoomActivity`, and it
 * lands in `room`. `addPanel` checks all three inputs and expands the address text through
 * `getInputSet` into one `KeyPanel` per address. It then queues the request under the tag "add",
 * and `onApiResponseSuccess` closes the screen when that tag succeeds.
 */
package com.ixrario.smart.dev.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.KeyPanel
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

class PanelAddActivity : BaseActivity() {
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var home: HomeBean
    lateinit var room: RoomEntity
    /**
     * -1 means no layout is chosen yet, and `addPanel` refuses to send while it is negative. The
     * tile listener replaces it with a code from 1000 to 9001.
     */
    private var type = -1
    /**
     * Request code for `SelectRoomActivity`, and `onActivityResult` matches on it to know a room
     * was picked.
     */
    private val getSceneRoom = 5

    @SuppressLint("SetTextI18n")
    override fun setLayout(bundle: Bundle?) {
        setContentView(R.layout.activity_panel_add)
        setNavTitle("添加面板", true)
        setNavRight("确定", View.OnClickListener {
            addPanel();
        })
        // Reads the stored "home_info" JSON. The `!!` throws if nothing is stored, so a home must
        // be saved before this screen opens.
        home =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // A positive "extra" is turned into text with `RgbUtils.colorToHex` and prefills the
        // address field. Zero or a missing extra leaves the field empty.
        val extra = intent.getIntExtra("extra", 0)
        if (extra > 0) {
            val panelAddress = findViewById<EditText>(R.id.panelAddress)
            panelAddress.setText(RgbUtils.colorToHex(extra).toString())
        }
        // A positive "rd" preselects that room. If no room has that id, `room` stays uninitialised
        // and the user must pick one.
        val rd = intent.getLongExtra("rd", 0)
        if (rd > 0) {
            val roomByRoomId = HomeDbUtils.getRoomByRoomId(roomEntityDao, rd)
            if (roomByRoomId != null) {
                room = roomByRoomId
                val sceneRoom = findViewById<TextViewPlus>(R.id.sceneRoom)
                sceneRoom.text = roomByRoomId.name
            }
        }
    }

    // 处理switch部分
    var checkTag: ImageView? = null

    /**
     * The checks run in order: address text present, layout chosen, then room chosen, and each
     * failure toasts and returns. Only then is the text parsed. If `getInputSet` yields nothing,
     * because every part was invalid and already toasted, no request is sent.
     */
    private fun addPanel() {
        CommonUtils.hideSoftInput(this, this.currentFocus)
        val panelAddress = findViewById<EditText>(R.id.panelAddress)
        if (panelAddress.text.isNullOrEmpty()) {
            toast("请填写面板地址")
            return
        }
        if (type < 0) {
            toast("请选择面板布局")
            return
        }

        if (!this::room.isInitialized) {
            toast("请选择房屋")
            return
        }

        val panelAddr = findViewById<EditText>(R.id.panelAddress)
        val inputSet = getInputSet(panelAddr.text.toString())
        if (inputSet.isNotEmpty()) {
            val addPanels = ArrayList<KeyPanel>()
            for (i in inputSet) {
                val panelName: String
                // Type 1000 is set only by the `keyZero` tile. Its panels get the "感应" prefix, and
                // every other type gets "面板", followed by the address converted with
                // `RgbUtils.colorToHex`.
                if (type == 1000) {
                    panelName = "感应" + RgbUtils.colorToHex(i).toString()
                } else {
                    panelName = "面板" + RgbUtils.colorToHex(i).toString()
                }
                addPanels.add(
                    KeyPanel(
                        home.homeId,
                        room.roomId,
                        0,
                        panelName,
                        type,
                        i,
                        findViewById<CheckBox>(R.id.senseSupport).isChecked
                    )
                )
            }
            // If no "user_token" is stored, `enqueueCall` is passed a null call rather than an API
            // call.
            val token = SPUtils.getInstance().getString("user_token")
            enqueueCall(token?.let { RetrofitUtils.debugApi.addPanels(it, addPanels) }, "add")
        }
    }

    /**
     * Accepts three hexadecimal forms, each limited to 0..255: a single value, a comma list, or
     * one inclusive "first-last" range. Text that has both "," and "-" is rejected. For example,
     * "0A-0C" gives {10, 11, 12}, "1,2,ff" gives {1, 2, 255}, and "1F" gives {31}. Errors are
     * toasted rather than thrown, and the set is returned even when partly or wholly empty.
     */
    private fun getInputSet(addrs: String): Set<Int> {
        val addrsSet = HashSet<Int>()
        if (addrs.contains("-") && !addrs.contains(",")) {
            val arr = addrs.split("-")
            // "1-2-3" splits into three parts and lands in the else branch. "5-" gives an empty
            // second part, which fails to parse.
            if (arr.size == 2) {
                try {
                    var addressFirst = Integer.parseInt(arr[0], 16)
                    val addressLast = Integer.parseInt(arr[1], 16)
                    // The first address must be strictly below the last, so "05-05" and "10-0F"
                    // are both rejected. The last address may not exceed 0xFF.
                    if (addressFirst < 0 || addressFirst + 1 > addressLast || addressLast > 255) {
                        toast("地址范围错误")
                    } else {
                        while (addressFirst <= addressLast) {
                            addrsSet.add(addressFirst)
                            addressFirst++
                        }
                    }
                } catch (e: Exception) {
                    toast(e.message)
                }
            } else {
                toast("设备地址包含多个-字符")
            }
        } else if (addrs.contains(",") && !addrs.contains("-")) {
            // Each item is checked on its own, so "1,zz,3" toasts once for "zz" and still returns
            // {1, 3}. An empty item from ",," also fails to parse and is skipped. Repeated values
            // collapse in the set.
            val arr = addrs.split(",")
            for (item in arr) {
                try {
                    val address = Integer.parseInt(item, 16)
                    if (address < 0 || address > 255) {
                        toast("地址范围错误")
                        continue
                    }
                    addrsSet.add(address)
                } catch (e: Exception) {
                    toast(e.message)
                }
            }
        } else if (!addrs.contains(",") && !addrs.contains("-")) {
            try {
                val address = Integer.parseInt(addrs, 16)
                if (address < 0 || address > 255) {
                    toast("地址范围错误")
                } else {
                    addrsSet.add(address)
                }
            } catch (e: Exception) {
                toast(e.message)
            }
        } else {
            toast("设备地址输入错误")
        }
        return addrsSet
    }

    /**
     * A single listener serves every layout tile and the room button. Each tile stores its code in
     * `type` and its check mark in `checkTag`. The room button only launches `SelectRoomActivity`
     * for `getSceneRoom`.
     */
    override fun addViewListener() {
        val listener = View.OnClickListener {
            // Hides the previous tile's mark before switching, so at most one mark is visible.
            if (checkTag != null) {
                checkTag!!.visibility = View.GONE
            }
            when (it.id) {
                R.id.keyZero -> {
                    type = 1000
                    checkTag = findViewById(R.id.keyZeroCheck);
                }
                R.id.keyOne -> {
                    type = 1001
                    checkTag = findViewById(R.id.keyOneCheck);
                }
                R.id.keyTwo1 -> {
                    type = 2001
                    checkTag = findViewById(R.id.keyTwo1Check);
                }
                R.id.keyTwo2 -> {
                    type = 2002
                    checkTag = findViewById(R.id.keyTwo2Check);
                }
                R.id.keyThree1 -> {
                    type = 3001
                    checkTag = findViewById(R.id.keyThree1Check);
                }
                R.id.keyThree2 -> {
                    type = 3002
                    checkTag = findViewById(R.id.keyThree2Check);
                }
                R.id.keyThree3 -> {
                    type = 3003
                    checkTag = findViewById(R.id.keyThree3Check);
                }
                R.id.keyFour -> {
                    type = 4001
                    checkTag = findViewById(R.id.keyFourCheck);
                }
                R.id.keyFive1 -> {
                    type = 5001
                    checkTag = findViewById(R.id.keyFive1Check);
                }
                R.id.keyFive2 -> {
                    type = 5002
                    checkTag = findViewById(R.id.keyFive2Check);
                }
                R.id.keySix1 -> {
                    type = 6001
                    checkTag = findViewById(R.id.keySix1Check);
                }
                R.id.keySix2 -> {
                    type = 6002
                    checkTag = findViewById(R.id.keySix2Check);
                }
                R.id.keySeven1 -> {
                    type = 7001
                    checkTag = findViewById(R.id.keySeven1Check);
                }
                R.id.keySeven2 -> {
                    type = 7002
                    checkTag = findViewById(R.id.keySeven2Check);
                }
                R.id.keyEight -> {
                    type = 8001
                    checkTag = findViewById(R.id.keyEightCheck);
                }
                R.id.keyNine -> {
                    type = 9001
                    checkTag = findViewById(R.id.keyNineCheck);
                }
                R.id.updateRoom -> {
                    startActivityForResult(
                        Intent(
                            this, SelectRoomActivity::class.java
                        ), getSceneRoom
                    )
                }
            }
            // After a room-button click `checkTag` is unchanged, so this shows again the mark that
            // was hidden above.
            if (checkTag != null) {
                checkTag!!.visibility = View.VISIBLE
            }
        }
        findViewById<RelativeLayout>(R.id.keyZero).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyOne).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyTwo1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyTwo2).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyThree1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyThree2).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyThree3).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyFour).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyFive1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyFive2).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keySix1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keySix2).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keySeven1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keySeven2).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyEight).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.keyNine).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
    }

    /**
     * Only the "add" tag is handled: the server's message is toasted and the screen closes.
     */
    override fun onApiResponseSuccess(tag: String?, element: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "add" -> {
                toast(msg);
                finish()
            }
        }
    }

    /**
     * Only a `RESULT_OK` reply for `getSceneRoom` changes the room. The returned "result" id is
     * looked up, and an unknown id keeps the earlier room. `super` still runs for every request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                getSceneRoom -> {
                    if (data != null) {
                        val result = data.getLongExtra("result", 0)
                        val roomByRoomId = HomeDbUtils.getRoomByRoomId(roomEntityDao, result)
                        if (roomByRoomId != null) {
                            room = roomByRoomId
                            val sceneRoom = findViewById<TextViewPlus>(R.id.sceneRoom)
                            sceneRoom.text = roomByRoomId.name
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
