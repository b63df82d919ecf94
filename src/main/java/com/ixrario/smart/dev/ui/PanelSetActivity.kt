/*
 * Shows the key panel passed in under "extra" and lets the user rename it, move it to another
 * room, request its config or delete it. Name and room edits open picker activities with request
 * codes, and onActivityResult turns their results into an update call tagged "update". Every
 * server call goes through enqueueCall with a tag, and onApiResponseSuccess branches on that tag:
 * "delete" closes the screen, while the others hide the loading view and toast the message. The
 * panel field is lateinit and is only set in showInitData, so every handler depends on that having
 * run first.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import kotlinx.android.synthetic.main.activity_panel_set.*

class PanelSetActivity : BaseActivity() {

    private lateinit var panel: KeyPanelItem
    private lateinit var roomEntityDao: RoomEntityDao
    // Request codes for the name and room pickers
    private val getSceneName = 1
    private val getSceneRoom = 5
    // One listener is shared by all four buttons and branches on the clicked view's id.
    private val listener = View.OnClickListener {
        when (it.id) {
            updateName.id -> {
                val intent = Intent(this, InputEditActivity::class.java)
                intent.putExtra("extra", InputExtra("面板名称", "请输入面板名称", panel.panelName))
                startActivityForResult(intent, getSceneName)
            }
            uploadConfig.id -> {
                val call = RetrofitUtils.debugApi
                    .downPanelConfig(SPUtils.getInstance().getString("user_token")!!, panel.id)
                enqueueCall(call, "down")
            }
            panelDelete.id -> {
                sceneDelete()
            }
            updateRoom.id -> {
                startActivityForResult(Intent(this, SelectRoomActivity::class.java), getSceneRoom)
            }
        }

    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_set)
        setNavTitle("面板设置", true)

        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
    }

    // Only a confirmed dialog sends deletePanel, and its success finishes the activity.
    private fun sceneDelete() {
        val dialog = ConfirmDialog(this, "是否删除该面板？", object : DialogConfirmListener {
            override fun onDialogConfirm(boolean: Boolean, value: Any?) {
                if (boolean) {
                    val call = RetrofitUtils.debugApi
                        .deletePanel(SPUtils.getInstance().getString("user_token")!!, panel.id)
                    enqueueCall(call, "delete")
                }
            }
        })
        dialog.show()
    }

    override fun addViewListener() {
        updateName.setOnClickListener(listener)
        uploadConfig.setOnClickListener(listener)
        panelDelete.setOnClickListener(listener)
        updateRoom.setOnClickListener(listener)
    }

    override fun showInitData() {
        // The !! means the activity throws if it was started without a KeyPanelItem under "extra".
        panel = intent.getParcelableExtra<KeyPanelItem>("extra")!!
        panelName.text = panel.panelName
        sceneRoom.text = panel.roomName
    }

    // Each tag matches the one passed to enqueueCall, so an unknown tag is ignored.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "update" -> {
                dismissLoading()
                toast(msg)
            }
            "down" -> {
                dismissLoading()
                toast(msg)
            }
            "delete" -> {
                // The toast is shown before finish, so the message still appears as the screen
                // closes.
                toast(msg)
                finish()
            }
        }
    }

    // On failure the loading view is hidden and no message is shown, for every tag.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getSceneName) {
                data?.also {
                    val result = it.getStringExtra("result")
                    // An update is sent only when the name really changed: if the shown name is
                    // "A" and the editor returns "A", no request is made.
                    if (result != null && result != panelName.text.toString()) {
                        panelName.text = result
                        updateInfo(UpdateParam(id = panel.id, param = "name", text = result))
                    }
                }
            } else if (requestCode == getSceneRoom) {
                data?.also {
                    // The room picker returns a long, with 0 when it is absent, and a room missing
                    // from the local database leaves both the label and the server unchanged.
                    val nodeId = it.getLongExtra("result", 0)
                    HomeDbUtils.getRoomByRoomId(roomEntityDao, nodeId)?.also { entity ->
                        sceneRoom.text = entity.name
                        // The room is sent by its roomId as text, not by the node id the picker
                        // returned.
                        updateInfo(
                            UpdateParam(
                                id = panel.id,
                                param = "room",
                                text = entity.roomId.toString()
                            )
                        )
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // The loading view is shown before the request is queued, and both response handlers for
    // "update" hide it again.
    private fun updateInfo(info: UpdateParam) {
        showLoading()
        val call = SPUtils.getInstance()?.getString("user_token")?.let {
            RetrofitUtils.debugApi.updatePanelInfo(it, info)
        }
        enqueueCall(call, "update")
    }
}
