/*
 * Gathers the settings for a new security device on one screen and sends them to a server API.
 * setLayout loads the stored home record and copies its homeId onto the shared SecurityItem. After
 * that, each picker, dialog or child-screen result writes one field into that same item and
 * updates the matching label. The nav-right click checks the required inputs in a fixed order and
 * only then calls insertDevice, which fills in the remaining fields and enqueues the request under
 * the tag "add". A successful "add" response shows the server message and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import kotlinx.android.synthetic.main.activity_security_add.*
import kotlinx.android.synthetic.main.layout_nav.*

class SecurityAddActivity: BaseActivity() {
    // Request codes for startActivityForResult; onActivityResult matches on them to tell an icon
    // result (2) from a room result (1).
    val getSceneIcon = 2;
    val getDeviceRoom = 1;
    // Stays uninitialized until a child screen returns a value; the submit handler checks
    // isInitialized on this and on room, so insertDevice never reads either while unset.
    lateinit var iconItem: IconItem
    lateinit var room: RoomEntity;
    private lateinit var roomEntityDao: RoomEntityDao

    // One mutable request body shared by every picker callback and sent as-is by insertDevice;
    // fields the user never picks keep whatever defaults SecurityItem gives them.
    var security = SecurityItem()
    private lateinit var home: HomeBean
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_security_add)
        setNavTitle("添加设备",true)
        setNavRight("确定",listener)
        val daoSession = DbManager.getDaoSession(this)
        roomEntityDao = daoSession.roomEntityDao
        // The !! makes setLayout throw if no "home_info" record was stored, so this screen depends
        // on a home having been saved earlier.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!;
        security.homeId = home.homeId
    }

    // A single listener dispatches on view id; navRight gets it through setNavRight, while the
    // other views get it in addViewListener.
    private var listener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                navRight.id -> {
                    // Checks stop at the first failure, so each tap shows at most one toast; area
                    // type, state type, alarm type and delay are not checked before sending.
                    if (TextUtils.isEmpty(deviceName.text)) {
                        toast("请输入设备名称",)
                        return;
                    }
                    if (!this@SecurityAddActivity::room.isInitialized) {
                        toast("请选择所属房间",)
                        return
                    }
                    if (!this@SecurityAddActivity::iconItem.isInitialized) {
                        toast("请选择设备图标")
                        return
                    }
                    if (TextUtils.isEmpty(deviceAdr.text)) {
                        toast("请设置设备地址",)
                        return
                    }
                    if (TextUtils.isEmpty(deviceChannel.text)) {
                        toast("请设置设备通道",)
                        return
                    }
                    insertDevice()
                }
                deviceIcon.id-> {
                    startActivityForResult(Intent(this@SecurityAddActivity, DeviceIconsActivity::class.java)
                            .putExtra("extra", "device"), getSceneIcon)
                }
                updateRoom.id -> {
                    startActivityForResult(Intent(this@SecurityAddActivity, SelectRoomActivity::class.java)
                            , getDeviceRoom)
                }
                updateAdr.id -> {
                    // The dialog returns both a number, which is stored on the request, and its
                    // hex text, which is only shown in the label.
                    HexInputDialog(this@SecurityAddActivity,"设备地址",object :HexPickListener{
                        override fun onHexPick(number: Int, hex: String?) {
                            deviceAdr.text = hex
                            security.address = number
                        }
                    }).show()
                }
                updateChannel.id -> {
                    HexInputDialog(this@SecurityAddActivity,"设备通道",object :HexPickListener{
                        override fun onHexPick(number: Int, hex: String?) {
                            deviceChannel.text = hex
                            security.channel = number
                        }
                    }).show()
                }
                setAreaType.id -> {
                    MenuListDialog<String>(this@SecurityAddActivity)
                        .setMenuItems(arrayListOf("红外探测","燃气","烟感","紧急按钮","门磁"),object : MenuListDialog.OnMenuItemClickedListener<String>{
                            override fun menuItemClicked(value: String, position: Int) {
                                areaType.text = value;
                                // The list index is what gets stored, so reordering these labels
                                // changes the values sent; picking the fifth entry, for example,
                                // stores 4.
                                security.areaType = position
                            }
                        })
                        .show()
                }
                setStateType.id -> {
                    MenuListDialog<String>(this@SecurityAddActivity)
                        .setMenuItems(arrayListOf("常闭","常开"),object : MenuListDialog.OnMenuItemClickedListener<String>{
                            override fun menuItemClicked(value: String, position: Int) {
                                stateType.text = value;
                                // Stores the position as well, 0 or 1, so the order of the two
                                // labels defines their meaning.
                                security.stateType = position
                            }
                        })
                        .show()
                }
                setAlarmType.id -> {
                    MenuListDialog<String>(this@SecurityAddActivity)
                        .setMenuItems(arrayListOf("瞬时","延时","24小时防区"),object : MenuListDialog.OnMenuItemClickedListener<String>{
                            override fun menuItemClicked(value: String, position: Int) {
                                alarmType.text = value;
                                // Choosing a type other than position 1 hides the delay row but
                                // does not reset a delayTime already set on security.
                                security.alarmType = position
                                // The delay setting only applies to the delayed alarm type
                                setDelay.visibility = if(position==1) View.VISIBLE else View.GONE
                            }
                        })
                        .show()
                }
                setDelay.id -> {
                    DelaySetDialog(this@SecurityAddActivity,object : DelaySetListener {
                        override fun onDelaySet(second: Long, display: String) {
                            // The Long is narrowed to Int for the request; the display string is
                            // kept only as label text.
                            security.delayTime = second.toInt()
                            delayTime.text = display
                        }
                    })
                            .show()
                }

            }
        }
    }

    fun insertDevice() {
        // Name text is read at submit time; room and icon come from the most recent successful
        // child-screen results.
        security.modelName = deviceName.text.toString()
        security.roomId = room.roomId
        security.imageIcon = iconItem.imageUrl
        security.imageIcon2 = iconItem.imageUrl2

        val devicesApi = RetrofitUtils.homeApi
        val token = SPUtils.getInstance().getString("user_token")
        // token!! throws if no "user_token" is stored; the reply comes back through
        // onApiResponseSuccess under the "add" tag.
        enqueueCall(devicesApi.addSecurity(token!!, security), "add")
    }

    // navRight is not wired here because setNavRight in setLayout already attached the listener to
    // it.
    override fun addViewListener() {
        deviceIcon.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
        updateAdr.setOnClickListener(listener)
        setAreaType.setOnClickListener(listener)
        setStateType.setOnClickListener(listener)
        setAlarmType.setOnClickListener(listener)
        setDelay.setOnClickListener(listener)
    }

    // Only the "add" tag is handled; responses with any other tag are ignored.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag) {
            "add" -> {
                toast(msg);
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not RESULT_OK leave icon and room unchanged, so an earlier selection
        // survives a cancelled pick.
        if (resultCode == RESULT_OK) {
            if (requestCode == getSceneIcon) {
                if (data != null) {
                    val result = data.getParcelableExtra<IconItem>("result")
                    if (result != null) {
                        iconItem = result;
                        selectIcon.visibility = View.GONE
                        // Hides the placeholder and loads imageUrl with the device-off options;
                        // imageUrl2 is kept only on iconItem for insertDevice.
                        Glide.with(this).load(result.imageUrl).apply(GlideUtils.loadDeviceOffOptions())
                            .into(deviceIcon)
                    }
                }
            }else if (requestCode == getDeviceRoom) {
                if (data != null) {
                    // Falls back to 0 when the extra is missing; if the lookup returns null, room
                    // and its label stay as they were.
                    val result = data.getLongExtra("result", 0)
                    val roomEntity = HomeDbUtils.getRoomByRoomId(roomEntityDao, result);
                    if (roomEntity != null) {
                        room = roomEntity
                        deviceRoom.text = roomEntity.name;
                    }
                }
            }
        }
        // Super runs for every result, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
