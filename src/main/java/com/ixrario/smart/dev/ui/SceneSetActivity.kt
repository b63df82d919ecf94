/*
 * Shows and edits one scene. Its detail is loaded from the server using the id in the launching
 * intent and then shown in the views. Each row opens a picker activity or a hex dialog, and the
 * result is written into the in-memory sceneInfo and sent back to the server. Pushes that reach
 * the hardware (the send button, parameter, device and timer updates) also start a 3-second
 * countdown that holds a progress dialog. A "Back" service message with control "scene-info" or an
 * API error ends the countdown early. When an update or send reply carries a string payload,
 * saveSceneJson caches it in the local scene table.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.view.View
import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.dao.SceneEntityDao
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneDel
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SceneInfo
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.request.UpdateRoom
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import kotlinx.android.synthetic.main.activity_scene_set.*
import kotlinx.android.synthetic.main.layout_nav.*

class SceneSetActivity : BaseActivity() {

    // Request codes for startActivityForResult, and onActivityResult dispatches on them, so each
    // value must stay distinct.
    private val getSceneName = 1
    private val getSceneIcon = 2
    private val getSceneTimer = 3
    private val getSceneDevice = 4
    private val getSceneRoom = 5

    // Set only by the "detail" response. Edits then change it in place, and device and timer
    // updates send the whole object.
    private lateinit var sceneInfo: SceneInfo
    // Read once from preferences. Its homeId is used only when saveSceneJson creates a new cached
    // row.
    private lateinit var home: HomeBean
    private lateinit var sceneEntityDao: SceneEntityDao
    private lateinit var roomEntityDao: RoomEntityDao

    // Replaced on every startCountTimer. Nothing exists before the first push, so each use is
    // guarded by isInitialized.
    private lateinit var countTimer: CountDownTimer

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_set)
        setNavTitle("场景设置", true)
        setNavRight("下发", listener)

        // The "home_info" entry must already be stored, otherwise the !! throws while the screen
        // is being built.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        sceneEntityDao = DbManager.getDaoSession(this).sceneEntityDao
        startKeepService()
    }

    // Only "Back" messages whose control is "scene-info" are handled. A code of 0 is reported as
    // success and any other code as failure. Either way the countdown and progress dialog end
    // before the 3 seconds run out.
    override fun serviceResponse(type: String, response: String) {
        when(type){
            "Back" -> {
                val bean = gson.fromJson(response, BackValue::class.java)
                when(bean.control){
                    "scene-info" -> {
                        toast(if (bean.code == 0) "下发成功" else "下发失败")
                        endCountTimer()
                    }
                }
            }
        }
    }

    private val listener = View.OnClickListener { v ->
        if (!::sceneInfo.isInitialized) return@OnClickListener
        when (v.id) {
            navRight.id -> {
                // The send request carries the scene id, home id, addr and channel with the fixed
                // target "host". Its reply is routed through the "down" tag.
                val body = SceneExecute(sceneInfo.sceneId, sceneInfo.homeId, sceneInfo.addr, sceneInfo.channel, "host")
                val call = RetrofitUtils.sceneApi.sceneToHost(SPUtils.getInstance().getString("user_token")!!, body)
                enqueueCall(call, "down")
                startCountTimer()
            }
            R.id.updateName -> {
                val intent = Intent(this, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("场景名称", "请输入场景名称", sceneInfo.sceneName))
                startActivityForResult(intent, getSceneName)
            }
            R.id.sceneIcon -> {
                val intent = Intent(this, IconsActivity::class.java)
                        .putExtra("extra", "scene")
                startActivityForResult(intent, getSceneIcon)
            }
            R.id.updateTimer -> {
                val intent = Intent(this, TimerListActivity::class.java)
                        .putExtra("extra", sceneInfo.timerData)
                startActivityForResult(intent, getSceneTimer)
            }
            R.id.updateDevice -> {
                // Scenes of type 9 have no device tasks, so the device list is never opened for
                // them.
                if (sceneInfo.type == 9){
                    toast("虚拟场景无设备任务")
                    return@OnClickListener
                }
                val intent = Intent(this, SceneDeviceListActivity::class.java)
                        .putExtra("extra", sceneInfo.deviceData)
                startActivityForResult(intent, getSceneDevice)
            }
            R.id.sceneDelete -> sceneDelete()
            R.id.updateRoom -> {
                val intent = Intent(this, SelectRoomActivity::class.java)
                startActivityForResult(intent, getSceneRoom)
            }
            R.id.copyScene -> {
                val intent = Intent(this, SceneAddActivity::class.java)
                // The room is passed to SceneAddActivity only if it exists in the local room
                // table. The device list is always passed, and no result is awaited.
                val room = HomeDbUtils.getRoomByRoomId(roomEntityDao, sceneInfo.roomId)
                if (room != null){
                    intent.putExtra("extra", RoomBean(room))
                }
                intent.putExtra("devices", sceneInfo.deviceData)
                startActivity(intent)
            }
            R.id.updateAddr -> {
                // The dialog returns both the number and its hex text. The text is shown, the
                // number is stored, and the number is sent as a decimal string under "addr", for
                // example 26 is sent as "26".
                HexInputDialog(this, "地址", object : HexPickListener{
                    override fun onHexPick(number: Int, hex: String?) {
                        sceneAddr.text = hex
                        sceneInfo.addr = number
                        updateInfo(UpdateParam(sceneInfo.sceneId, "addr", number.toString()))
                    }
                }).show()
            }
            R.id.updateChannel -> {
                // Works the same way as the address dialog but stores and sends the value under
                // the "channel" key.
                HexInputDialog(this, "通道", object : HexPickListener{
                    override fun onHexPick(number: Int, hex: String?) {
                        sceneChannel.text = hex
                        sceneInfo.channel = number
                        updateInfo(UpdateParam(sceneInfo.sceneId, "channel", number.toString()))
                    }
                }).show()
            }
        }
    }


    // The request is sent only when the dialog confirms. On success the "delete" branch shows the
    // message and closes the screen.
    private fun sceneDelete() {
        ConfirmDialog(this, "是否删除该场景？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    val token = SPUtils.getInstance().getString("user_token")!!
                    val body = SceneDel(sceneInfo.sceneId, sceneInfo.homeId)
                    val call = RetrofitUtils.sceneApi.deleteScene(token, body)
                    enqueueCall(call, "delete")
                }
            }
        }).show()
    }

    // All rows share one listener that switches on view id. The send button was attached to the
    // same listener in setLayout through setNavRight.
    override fun addViewListener() {
        updateName.setOnClickListener(listener)
        sceneIcon.setOnClickListener(listener)
        updateTimer.setOnClickListener(listener)
        updateDevice.setOnClickListener(listener)
        sceneDelete.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
        copyScene.setOnClickListener(listener)
        updateAddr.setOnClickListener(listener)
        updateChannel.setOnClickListener(listener)
    }

    override fun showInitData() {
        showLoading()
        // A missing extra yields id 0.
        val id = intent.getLongExtra("extra", 0)
        val builder = sceneEntityDao.queryBuilder()
        builder.where(SceneEntityDao.Properties.SceneId.eq(id))
        // Any cached row for this scene is removed before the fetch. The table only gets it back
        // when an update or send reply returns scene JSON.
        builder.buildDelete().executeDeleteWithoutDetachingEntities()
        val token = SPUtils.getInstance().getString("user_token")!!
        val call = RetrofitUtils.sceneApi.getSceneDetail(token, id)
        enqueueCall(call, "detail")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "detail" -> {
                dismissLoading()
                // Replacing sceneInfo discards any in-memory edits. The timer-cancel path in
                // onActivityResult relies on this to restore the server state.
                sceneInfo = gson.fromJson(data, SceneInfo::class.java)
                showSceneInfo()
            }
            "delete" -> {
                toast(msg)
                finish()
            }
            "down", "update" -> {
                dismissLoading()
                // Only a JSON string payload is cached. Objects, numbers or null data just show
                // the message.
                data?.let {
                    if (it.isJsonPrimitive && it.asJsonPrimitive.isString) {
                        saveSceneJson(it.asString)
                    }
                }
                toast(msg)
            }
        }
    }

    // Cancels any running countdown first so two cannot overlap. It then arms 3000 ms with 1000 ms
    // ticks. onTick is empty, so the only effect is that onFinish ends the dialog after 3 seconds
    // when no device reply arrives.
    fun startCountTimer(){
        showLoading(false, "配置下发中")
        if (::countTimer.isInitialized) countTimer.cancel()
        countTimer = object : CountDownTimer(3000, 1000){
            override fun onTick(l: Long) {

            }

            override fun onFinish() {
               endCountTimer()
            }
        }
        countTimer.start()
    }

    // Can be called whether or not a countdown was ever started, and cancelling a finished
    // CountDownTimer has no effect.
    private fun endCountTimer(){
        if (::countTimer.isInitialized) countTimer.cancel()
        dismissLoading()
    }

    // Ends both the plain loading dialog and any countdown, whatever request failed.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
        endCountTimer()
    }

    private fun showSceneInfo() {
        sceneName.text = sceneInfo.sceneName
        // The star flag picks the red or gray nav icon.
        navIcon.setImageResource(if (sceneInfo.star) R.mipmap.ic_star_red else R.mipmap.ic_star_gray)
        // If the icon fails to load, the sun drawable is shown instead.
        Glide.with(this).load(sceneInfo.sceneIcon)
                .error(R.mipmap.ic_scene_sun)
                .into(sceneIcon)
        sceneRoom.text = sceneInfo.roomPath
        // Only the number of timers and device tasks is shown here. The lists themselves are
        // edited in their own screens.
        sceneTimer.text = "${sceneInfo.timerData.size}个"
        sceneDevice.text = "${sceneInfo.deviceData.size}个"
        // addr and channel are stored as ints and displayed through RgbUtils.colorToHex.
        sceneAddr.text = RgbUtils.colorToHex(sceneInfo.addr)
        sceneChannel.text = RgbUtils.colorToHex(sceneInfo.channel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are applied only on RESULT_OK. Name and icon trigger a server update only when
        // they differ from the current value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getSceneName) {
                data?.getStringExtra("result")?.let { name ->
                    if (name != sceneInfo.sceneName) {
                        sceneName.text = name
                        sceneInfo.sceneName = name
                        updateInfo(UpdateParam(sceneInfo.sceneId, "name", name))
                    }
                }
            } else if (requestCode == getSceneIcon) {
                data?.getStringExtra("result")?.let { url ->
                    if (url != sceneInfo.sceneIcon) {
                        Glide.with(this).load(url)
                                .error(R.mipmap.ic_scene_sun)
                                .into(sceneIcon)
                        sceneInfo.sceneIcon = url
                        updateInfo(UpdateParam(sceneInfo.sceneId, "icon", url))
                    }
                }
            } else if (requestCode == getSceneTimer) {
                // The returned list replaces timerData entirely, then the whole sceneInfo is sent
                // through updateTimer.
                data?.getParcelableArrayListExtra<Parcelable>("result")?.let { timers ->
                    sceneInfo.timerData.clear()
                    //返回的列表与 timerData 元素类型相同
                    @Suppress("UNCHECKED_CAST")
                    sceneInfo.timerData.addAll(timers as Collection<Nothing>)
                    sceneTimer.text = "${timers.size}个"
                    updateTimer()
                }
            } else if (requestCode == getSceneDevice) {
                // The device list is replaced the same way, then the whole sceneInfo is sent
                // through updateDevice.
                data?.getParcelableArrayListExtra<Parcelable>("result")?.let { devices ->
                    sceneInfo.deviceData.clear()
                    //返回的列表与 deviceData 元素类型相同
                    @Suppress("UNCHECKED_CAST")
                    sceneInfo.deviceData.addAll(devices as Collection<Nothing>)
                    sceneDevice.text = "${devices.size}个"
                    updateDevice()
                }
            } else if (requestCode == getSceneRoom && data != null){
                // The room id defaults to 0. If no local room matches, nothing changes and no
                // request is sent.
                val roomId = data.getLongExtra("result", 0)
                HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)?.let { room ->
                    sceneRoom.text = room.name
                    sceneInfo.roomId = room.roomId
                    updateRoom(UpdateRoom(room.roomId, room.name, sceneInfo.sceneId))
                }
            }
        }else if (requestCode == getSceneTimer){
            //定时配置未保存返回时，重新获取场景数据
            val token = SPUtils.getInstance().getString("user_token")!!
            // The reply goes through the "detail" branch, so sceneInfo and every view are rebuilt
            // from the server copy.
            val call = RetrofitUtils.sceneApi.getSceneDetail(token, sceneInfo.sceneId)
            enqueueCall(call, "detail")
        }
        // The superclass is called after this screen's own handling, for every request and result
        // code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    //非定时非下发设备修改
    private fun updateInfo(updateParam: UpdateParam) {
        // Sends one field as a key plus a string value.
        showLoading()
        val call = SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateSceneParam(this, updateParam)
        }
        enqueueCall(call, "update")
        // The countdown is started after enqueueing, so its progress dialog follows the plain one
        // shown above.
        startCountTimer()
    }

    // A room change does not start the countdown, so only its API reply or error dismisses the
    // loading dialog.
    private fun updateRoom(updateParam: UpdateRoom) {
        showLoading()
        val call = SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateSceneRoom(this, updateParam)
        }
        enqueueCall(call, "update")
    }

    // The whole sceneInfo is sent, including the device list that was just replaced.
    private fun updateDevice() {
        showLoading()
        val call = SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateSceneDevice(this, sceneInfo)
        }
        enqueueCall(call, "update")
        startCountTimer()
    }

    // Mirrors updateDevice but posts to the timer endpoint after the timer list has been replaced.
    private fun updateTimer() {
        showLoading()
        val call = SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateSceneTimer(this, sceneInfo)
        }
        enqueueCall(call, "update")
        startCountTimer()
    }

    // Upserts the cached scene keyed by sceneId. A new row gets the scene id, the home id, 0 and
    // the JSON. An existing row only has its sceneData replaced. Both cases are written with
    // saveInTx.
    private fun saveSceneJson(json: String) {
        val builder = sceneEntityDao.queryBuilder()
        builder.where(SceneEntityDao.Properties.SceneId.eq(sceneInfo.sceneId))
        val oldScene = builder.unique()
        val entity: SceneEntity
        if (oldScene == null) {
            entity = SceneEntity(sceneInfo.sceneId,  home.homeId, 0 ,json)
        } else {
            oldScene.sceneData = json
            entity = oldScene
        }
        sceneEntityDao.saveInTx(entity)
    }
}
