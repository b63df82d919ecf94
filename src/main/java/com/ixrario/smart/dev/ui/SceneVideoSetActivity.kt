/*
 * Shows and edits one smart scene fetched from the server by the id in the launch intent, and
 * pushes each edit back with an update call. showInitData clears the locally cached row for that
 * scene and requests its details; the "detail" response fills sceneInfo, which every later handler
 * reads and changes in place. Editing screens are opened for results, and onActivityResult sends
 * the changed value to the server. The "update" and "down" responses return a string that
 * saveSceneJson stores in the local scene table. "delete" closes the screen once the server
 * confirms it.
 */
package com.ixrario.smart.dev.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.dao.SceneEntityDao
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.model.SceneTaskParcelize
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog

import kotlinx.android.synthetic.main.activity_scene_video_set.*
import kotlinx.android.synthetic.main.layout_nav.*

class SceneVideoSetActivity : BaseActivity() {
    // Set only by a successful "detail" response. Click handlers and result handlers mutate it so
    // it matches each edit already sent to the server.
    private lateinit var sceneInfo: SmartSceneInfo
    // Used only to supply the home id when saveSceneJson has to create a new local row.
    private lateinit var home: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var sceneEntityDao: SceneEntityDao
    // Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
    // stay distinct.
    val getSceneName = 1
    val getSceneIcon = 2
    val getSceneDevice = 4
    val getSceneRoom = 5
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_video_set)
        setNavTitle("场景设置",true)
        setNavRight("下发",listener)

        // If nothing is stored under "home_info", the cast throws and setup stops here.
        home=SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java) as HomeBean
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        sceneEntityDao = DbManager.getDaoSession(this).sceneEntityDao
    }

    // One listener serves the nav button and every row, dispatching on view id. Each branch reads
    // sceneInfo, which exists only after the detail response has arrived.
    private var listener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            navRight.id -> {
                val call = RetrofitUtils.sceneApi.sceneToHost(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneExecute(sceneInfo.sceneId, sceneInfo.homeId, sceneInfo.addr,
                        sceneInfo.channel, "smart"))
                // The "down" tag shares its success branch with "update", so the string the server
                // returns is also cached locally.
                enqueueCall(call,"down")
            }
            updateName.id ->{
//                跳转设置名称
                startActivityForResult(Intent(this,InputEditActivity::class.java).putExtra("extra",
                    InputExtra("场景名称","请输入场景名称",sceneInfo.sceneName)),getSceneName)
            }
            sceneIcon.id -> {
                startActivityForResult(Intent(this,IconsActivity::class.java).putExtra("extra","scene"),getSceneIcon)
            }
            sceneDelete.id -> {
                sceneDelete()
            }
            updateRoom.id -> {
                startActivityForResult(Intent(this,SelectRoomActivity::class.java),getSceneRoom)
            }
            copyScene.id -> {
                val intent = Intent(this, SceneVideoAddActivity::class.java)
                        // If no local room matches, the copy screen still opens but receives no
                        // extras at all.
                        val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, sceneInfo.roomId)
                        if (room != null) {
                            intent.putExtra("extra", RoomBean(room)).putExtra("task",
                                SceneTaskParcelize(sceneInfo.taskJson, sceneInfo.taskCmd,
                                        sceneInfo.sceneJson, sceneInfo.sceneCmd))
                        }
                startActivity(intent)
            }
            updateAddr.id -> {
                MenuListDialog<String>(this)
                        .setMenuItems(arrayListOf("07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F", "F1",
                                "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                            @SuppressLint("SetTextI18n")
                            override fun menuItemClicked(value: String, position: Int) {
                                sceneAddr.text = value
                                // Menu positions 0..8 map to 0x07..0x0F, the rest to 0xF1..0xF9
                                sceneInfo.addr = if (position > 8) position + 232 else position + 7
                                // For example, tapping "F1" at position 9 stores 9 + 232 = 241 and
                                // sends the decimal string "241", while the label shows the menu
                                // text.
                                updateInfo(UpdateParam(sceneInfo.sceneId, "addr", sceneInfo.addr.toString()))
                            }

                        })
                        .show()
            }
            updateChannel.id -> {
                // The dialog returns both a number and its hex text. The hex text is displayed,
                // and the number is stored and sent.
                HexInputDialog(this,"通道",object : HexPickListener{
                    override fun onHexPick(number: Int, hex: String?) {
                        sceneChannel.text = hex
                        sceneInfo.channel=number
                        updateInfo(UpdateParam(sceneInfo.sceneId, "channel", number.toString()))
                    }

                }).show()
            }
            setSceneTask.id -> {
                startActivityForResult(Intent(this,SceneTaskActivity::class.java).putExtra("extra",
                        SceneTaskParcelize(sceneInfo.taskJson, sceneInfo.taskCmd,
                                sceneInfo.sceneJson, sceneInfo.sceneCmd)),getSceneDevice)
            }
        }
    }

    // Deletion is requested only when the user confirms. The "delete" success branch shows the
    // server message and finishes the screen.
    internal fun sceneDelete() {
        ConfirmDialog(this,"是否删除该场景？", object : DialogConfirmListener {
            override fun onDialogConfirm(isBtnYes: Boolean, obj: Any?) {
                if (isBtnYes)
                    enqueueCall(RetrofitUtils.sceneApi.deleteSmartScene(
                        SPUtils.getInstance().getString("user_token")!!, SceneExecute(
                            sceneInfo.sceneId, sceneInfo.homeId, sceneInfo.addr, sceneInfo.channel, "video"
                        )
                    ), "delete")
            }

        }).show()
    }

    // navRight is not wired here because setLayout already attaches the same listener through
    // setNavRight.
    override fun addViewListener() {
        updateName.setOnClickListener(listener)
        sceneIcon.setOnClickListener(listener)
        sceneDelete.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        copyScene.setOnClickListener(listener)
        updateAddr.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
        setSceneTask.setOnClickListener(listener)
    }

    override fun showInitData() {
        showLoading()
        // A missing extra yields 0L, which is passed unchanged to the detail request.
        val sceneId = intent.getLongExtra("extra", 0L)
        val builder = sceneEntityDao.queryBuilder()
        builder.where(SceneEntityDao.Properties.SceneId.eq(sceneId))
        // Dropping the cached row first means this scene has a local copy again only after an
        // "update" or "down" response passes through saveSceneJson.
        builder.buildDelete().executeDeleteWithoutDetachingEntities()

        val call = RetrofitUtils.sceneApi.getSmartSceneDetail(
            SPUtils.getInstance().getString("user_token")!!,sceneId)
        enqueueCall(call,"detail")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "delete" -> {
                toast(msg)
                finish()
            }
            "detail" -> {
                dismissLoading()
                // When Gson yields null, sceneInfo keeps its earlier value. On first load it stays
                // unset, so showSceneInfo reports the error and finishes.
                val fromJson = gson.fromJson(data, SmartSceneInfo::class.java)
                if (fromJson != null) {
                    sceneInfo = fromJson
                }
                showSceneInfo()
            }
            "update", "down" -> {
                dismissLoading()
                data?.asString?.let { saveSceneJson(it) }

                toast(msg)
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // Errors hide the spinner. A failed detail request closes the screen, since there is no
        // scene to edit; otherwise the screen stays open and local fields keep whatever was set
        // before the request.
        dismissLoading()
        if (tag == "detail") showSceneInfo()
    }
    @SuppressLint("SetTextI18n")
    private fun showSceneInfo() {
        // Both the success and error paths of "detail" end here, so this check decides whether the
        // screen can stay open.
        if (this::sceneInfo.isInitialized){
            sceneName.text =sceneInfo.sceneName
            Glide.with(this).load(sceneInfo.sceneIcon)
                    .error(R.mipmap.ic_scene_sun)
                    .into(sceneIcon)
            sceneRoom.text=sceneInfo.roomPath
            sceneAddr.text=RgbUtils.colorToHex(sceneInfo.addr)
            sceneChannel.text=RgbUtils.colorToHex(sceneInfo.channel)
        }else{
            toast("情景数据异常")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Name and icon updates are sent only when the value actually changed. Room and task
            // results are sent whenever they are present.
            if (requestCode == getSceneName) {
                data?.getStringExtra("result")?.let {
                    if (it != sceneInfo.sceneName) {
                        sceneName.text = it
                        sceneInfo.sceneName = it
                        updateInfo(UpdateParam(sceneInfo.sceneId, "name", it))
                    }
                }
            } else if (requestCode == getSceneIcon) {
                data?.getStringExtra("result")?.let {
                    if (it != sceneInfo.sceneIcon) {
                        Glide.with(this).load(it)
                                .error(R.mipmap.ic_scene_sun)
                                .into(sceneIcon)
                        sceneInfo.sceneIcon = it
                        updateInfo(UpdateParam(sceneInfo.sceneId, "icon", it))
                    }
                }
            } else if (requestCode == getSceneRoom) {
                // getLongExtra never returns null, so a missing result becomes 0L. An update goes
                // out only if the local room table has a matching id.
                data?.getLongExtra("result", 0L)?.let {
                    val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, it)
                    if (room != null) {
                        sceneRoom.text = room.name
                        sceneInfo.roomId = room.roomId
                        updateInfo(UpdateParam(sceneInfo.sceneId, "room", room.roomId.toString()))
                    }
                }
            }else if (requestCode==getSceneDevice){
                data?.getParcelableExtra<SceneTaskParcelize>("result")?.let {
                    sceneInfo.taskJson = it.taskJson
                    sceneInfo.taskCmd = it.taskCmd
                    sceneInfo.sceneJson=it.sceneJson
                    sceneInfo.sceneCmd=it.sceneCmd
                    // The whole returned parcel is serialized with Gson and sent as the value of
                    // the "task" field, after its four parts are copied into sceneInfo.
                    updateInfo(UpdateParam(sceneInfo.sceneId, "task", gson.toJson(it)))
                }
            }
        }
        // Runs for every result, including cancelled ones and ones handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    internal fun updateInfo(updateParam: UpdateParam) {
        showLoading()
        val token =SPUtils.getInstance()?.getString("user_token")
        // Without a stored token, null is handed to enqueueCall instead of a request. The loading
        // indicator has already been shown either way.
        val call=if (token!=null) RetrofitUtils.sceneApi.updateSmartSceneParam(token,updateParam) else null
        enqueueCall(call,"update")
    }
    private fun saveSceneJson(json: String) {
        val builder=sceneEntityDao.queryBuilder()
        builder.where(SceneEntityDao.Properties.SceneId.eq(sceneInfo.sceneId))
        // greenDAO's unique() returns null when no row matches and throws when more than one row
        // has this scene id.
        val queryData=builder.unique()
        val entity=queryData?.apply {
            sceneData=json
        }?:SceneEntity(this.sceneInfo.sceneId, home.homeId,1,json)
        // saveInTx inserts or updates the single entity by key inside a transaction.
        sceneEntityDao.saveInTx(entity)
    }

}
