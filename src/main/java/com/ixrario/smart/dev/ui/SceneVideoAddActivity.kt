/*
 * An Android screen that collects a scene's name, icon, room, address, channel and optional task,
 * then posts it to the server through `RetrofitUtils.sceneApi.addSmartScene`. The room and task
 * can arrive preset in the launching intent or come back later from the room, icon and task
 * screens through `onActivityResult`. The "confirm" button validates the form, builds a
 * `SmartSceneInfo` and sends it under the tag "add". When that request succeeds,
 * `onApiResponseSuccess` stores the returned JSON locally as a `SceneEntity` and closes the
 * screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.dao.SceneEntityDao
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.model.SceneTaskParcelize
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

import kotlin.math.roundToLong

class SceneVideoAddActivity : BaseActivity() {
    /**
     * Read from the "home_info" preference; the `!!` throws if it is absent. Its `homeId` goes
     * both into the request and into the saved entity.
     */
    lateinit var home:HomeBean
    /**
     * Filled from the intent or from `SelectRoomActivity`; while it is null the confirm button
     * refuses to submit.
     */
    var room:RoomBean?=null
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var sceneEntityDao: SceneEntityDao


    /**
     * Request codes that `onActivityResult` compares against to decide which screen's result it
     * received.
     */
    private val getSceneRoom = 1

    private val getSceneIcon = 2
    private val getSceneDevice = 4

    /**
     * Both `address` and `channel` use -1 to mean "not chosen"; submission is rejected while
     * either is negative.
     */
    var address:Int = -1

    var channel:Int = -1
    /**
     * Stays empty until an icon is picked and is sent as `sceneIcon` unchanged.
     */
    var sceneImageIcon = ""
    /**
     * When this is null, the request's four task fields are left unset.
     */
    var task:SceneTaskParcelize?=null
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_video_add)
        setNavTitle("添加场景", true)
        setNavRight("确定", listener)
        home = SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        sceneEntityDao = DbManager.getDaoSession(this).sceneEntityDao


        // `getLongExtra` returns 0 when the extra is missing, so the `> 0` check skips the lookup
        // in that case.
        val roomId = intent.getLongExtra("extra", 0L)
        if(roomId > 0){
            val room = HomeDbUtils.getRoomByRoomId(roomEntityDao,roomId)
            if (room != null) {
                this.room = RoomBean(room)
                findViewById<TextViewPlus>(R.id.sceneRoom).apply {
                    text = room.name
                }
            }
        }

        intent.getParcelableExtra<SceneTaskParcelize>("task")?.let {
            this.task = it
            findViewById<TextViewPlus>(R.id.sceneTask).apply {
                text = "已设置"
            }

        }

    }

    override fun addViewListener() {
        findViewById<ImageView>(R.id.sceneIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.setSceneTask).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateAddr).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
    }

    override fun showInitData() {
        // Reads the same "extra" key as `setLayout`, but as a parcelable `RoomBean` rather than a
        // long room id; only the matching type yields a room.
        val room = intent.getParcelableExtra<RoomBean>("extra")
        if (room != null) {
            this.room = room
            findViewById<TextViewPlus>(R.id.sceneRoom).apply {
                text = room.name
            }
        }
    }
    /**
     * A single listener serves the nav-right button and the five form rows, branching on the
     * clicked view's id.
     */
    private val listener = View.OnClickListener {

        when(it.id){
            R.id.updateRoom-> startActivityForResult(Intent(this@SceneVideoAddActivity, SelectRoomActivity::class.java),getSceneRoom)
            R.id.updateAddr-> {
                // If `realValue` is the item's position, picking "F1" at position 9 gives 9 + 0xE8
                // = 0xF1 (241), while "0F" at position 8 gives 8 + 7 = 15.
                MenuListDialog<String>(this)
                    .setMenuItems(arrayListOf("07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F",
                        "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9"), object : MenuListDialog.OnMenuItemClickedListener<String> { override fun menuItemClicked(value: String, realValue: Int) {
                        findViewById<TextViewPlus>(R.id.sceneAddr).apply {
                            text = value
                        }
                        // positions 0..8 map to 0x07..0x0F, the rest to 0xF1..0xF9
                        address = if(realValue > 8) realValue + 0xe8 else realValue + 0x7
                    }}).show()
            }

            R.id.updateChannel-> {
                HexInputDialog(this,"通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.sceneChannel).apply {
                            text = hex
                        }
                        // The label shows the hex text, but the numeric value is what gets
                        // submitted.
                        channel = number
                    }
                }).show()
            }

            R.id.setSceneTask -> {//设置任务
                val intent = Intent(this@SceneVideoAddActivity, SceneTaskActivity::class.java)

                // Passes the current task along when one exists; the new one comes back under the
                // `getSceneDevice` request code.
                task?.let {
                    intent.putExtra("extra",it)
                }
                startActivityForResult(intent,getSceneDevice)
            }
            R.id.sceneIcon -> {//设置场景ICON
                val intent = Intent(this@SceneVideoAddActivity, IconsActivity::class.java)
                        .putExtra("extra", "scene")
                        .putExtra("flag",true)
                startActivityForResult(intent,getSceneIcon)
            }
            R.id.navRight -> {
                // Checks run in order: name, then room, then address and channel. The first one
                // that fails shows a toast and stops the submission.
                if(TextUtils.isEmpty(findViewById<EditText>(R.id.sceneName).text)){
                    toast("请设置场景名称")
                    return@OnClickListener
                }

                if(room == null){
                    toast("请选择所属房间")
                    return@OnClickListener
                }

                if(address<0 || channel<0){
                    toast("请配置地址通道")
                    return@OnClickListener
                }

                // `room!!` is safe here only because of the null check above within this same
                // click.
                val rule = SmartSceneInfo()
                rule.roomId = room!!.roomId
                rule.roomPath = room!!.name
                rule.homeId = home.homeId
                rule.sceneName = findViewById<EditText>(R.id.sceneName).text.toString()
                rule.sceneIcon = sceneImageIcon
                rule.addr = address
                rule.channel = channel

                task?.let {
                    rule.taskJson = it.taskJson
                    rule.taskCmd = it.taskCmd
                    rule.sceneJson = it.sceneJson
                    rule.sceneCmd = it.sceneCmd
                }

                // Without a stored "user_token", nothing is sent and no loading indicator appears.
                SPUtils.getInstance().getString("user_token")?.let {
                    showLoading()
                    val call = RetrofitUtils.sceneApi.addSmartScene(it, rule)
                    enqueueCall(call, "add")
                }
            }
        }
    }


    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "add"->{
                dismissLoading()
                toast(msg)
                // The response data is a JSON string. It is parsed into a map so the id can be
                // read, and the same raw string is stored as the entity's payload.
                data?.asString?.let {
                    val type = object : TypeToken<HashMap<String, Any>>() {}.type
                    val resultMap:HashMap<String,Any> = gson.fromJson(it,type)
                    // Gson turns untyped JSON numbers into `Double`, so an id of 12 arrives as
                    // 12.0 and `roundToLong` brings it back to 12L.
                    val sceneId:Long=(resultMap.get("sceneId") as Double).roundToLong()
                    val sceneEntity= SceneEntity(
                            sceneId,
                            home.homeId,
                            1,
                            it
                    )
                    // Saves the entity using the server's `sceneId` together with the current
                    // home's id.
                    sceneEntityDao.saveInTx(sceneEntity)
                }

                // The screen closes after any successful "add" response, even when no data came
                // back and nothing was stored.
                finish()
            }

        }
    }

    /**
     * Failure only hides the loading indicator, so the form keeps its values and can be submitted
     * again.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if(resultCode == Activity.RESULT_OK){

            if (requestCode == getSceneIcon) {
                // A returned icon sets the image URL and hides the `selectIcon` label. Its name is
                // used only when the scene name is still empty, so a name the user already typed
                // is kept.
                data?.getParcelableExtra<IconItem>("result")?.let {

                    sceneImageIcon = it.imageUrl
                    if(TextUtils.isEmpty(findViewById<EditText>(R.id.sceneName).text))
                        findViewById<EditText>(R.id.sceneName).setText(it.name)
                    findViewById<TextViewPlus>(R.id.selectIcon).apply {
                        visibility = View.GONE
                    }
                    Glide.with(this).load(it.imageUrl)
                        .apply(GlideUtils.loadSceneOptions())
                        .into(findViewById<ImageView>(R.id.sceneIcon))

                }
            }else if(requestCode == getSceneDevice){

                data?.getParcelableExtra<SceneTaskParcelize>("result")?.let {
                    this.task = it
                    findViewById<TextViewPlus>(R.id.sceneTask).apply {
                        text = "已设置"
                    }
                }
            }else if(requestCode == getSceneRoom){

                // If `data` is null, `roomId` is null and nothing changes. Unlike `setLayout`, a
                // returned 0 is still looked up.
                val roomId=data?.getLongExtra("result", 0L)
                roomId?.let {
                    var room= HomeDbUtils.getRoomByRoomId(roomEntityDao,it)
                    if(room!=null){
                        this.room=RoomBean(room)
                        findViewById<TextViewPlus>(R.id.sceneRoom).apply {
                            text = room.name
                        }
                    }
                }
            }
        }

        // The parent is called after this handling, for every request code and result code.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
