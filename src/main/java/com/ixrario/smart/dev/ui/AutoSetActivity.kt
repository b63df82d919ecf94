/*
 * Screen for editing one automation (联动) that first loads its detail from the scene API and then
 * keeps the server in step with each edit. showInitData requests the detail, and the "detail"
 * response fills autoInfo and rebuilds the screen through showAutoInfo. Each edit either opens a
 * child screen, whose result onActivityResult merges into autoInfo, taskData and sceneSet, or
 * opens a dialog; the change is then sent with a tag that onApiResponseSuccess matches. autoInfo
 * and the condition adapter exist only after the "detail" response, so handlers that touch them
 * before then throw.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AddAutoCond
import com.ixrario.smart.dev.api.request.AutoInfo
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.model.AutoCondition
import com.ixrario.smart.dev.model.AutoTask
import com.ixrario.smart.dev.model.EffectTime
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.adapter.AutoConditionAdapter
import com.ixrario.smart.dev.ui.adapter.AutoTaskAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.ui.widget.UnScrollListView
import java.io.Serializable

class AutoSetActivity : BaseActivity() {
    /**
     * Assigned only in the "detail" branch of onApiResponseSuccess; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var autoInfo: AutoInfo
    /**
     * Built in showAutoInfo around autoInfo.conditionData, so removing or adding a condition
     * relies on the detail having loaded.
     */
    private lateinit var autoConditionAdapter: AutoConditionAdapter
    private lateinit var autoTaskAdapter: AutoTaskAdapter

    // Request codes for startActivityForResult
    val getSceneName = 1
    val getSceneIcon = 2
    val getSceneTimer = 3
    val getAutoCondition = 4
    val getTaskDevice = 5
    val getTaskScene = 6

    /**
     * Only written in the icon result branch, where it is also the URL handed to Glide.
     */
    private var sceneImageIcon = ""

    /**
     * The same list object is held by autoTaskAdapter, so it is changed in place and followed by
     * notifyDataSetChanged. Type 0 is the single device-group row, and type 1 is one row per
     * scene.
     */
    private var taskData = ArrayList<AutoTask>()

    /**
     * Ids of the scenes now in taskData; it blocks duplicate scenes and is sent as a JSON array
     * under the "scene" key.
     */
    private var sceneSet = HashSet<Long>()

    /**
     * The task adapter is bound to the empty taskData here, while the condition adapter waits for
     * autoInfo in showAutoInfo.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_auto_set)
        setNavTitle("联动设置", true)
        setNavRight("下发", listener)
        autoTaskAdapter = AutoTaskAdapter(this, taskData)
        findViewById<UnScrollListView>(R.id.taskList).adapter = autoTaskAdapter
    }

    fun autoDelete() {
        // On confirm it sends the whole autoInfo with tag "delete"; that response shows the
        // message and finishes the screen.
        ConfirmDialog(this, "是否删除该联动？",
                object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            showLoading()
                            enqueueCall(RetrofitUtils.sceneApi.deleteAuto(SPUtils.getInstance().getString("user_token")!!,
                                    autoInfo), "delete")
                        }
                    }
                }).show()
    }

    override fun addViewListener() {
        findViewById<TextViewPlus>(R.id.conditionLogic).setOnClickListener(listener)
        findViewById<Button>(R.id.autoDelete).setOnClickListener(listener)
        findViewById<ImageView>(R.id.sceneIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.effectSet).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.addCondition).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.addTask).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)
        // Returning true consumes the long press, so a long press on a task row doesn't also fire
        // the item click below.
        findViewById<UnScrollListView>(R.id.conditionList).setOnItemLongClickListener { parent, view, position, id ->
            removeCondition(position)
            true
        }
        findViewById<UnScrollListView>(R.id.taskList).setOnItemLongClickListener { parent, view, position, id ->
            removeTask(position)
            true
        }
        findViewById<UnScrollListView>(R.id.taskList).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the device-group row opens an editor, seeded with the current deviceData,
                // and its result comes back as getTaskDevice; scene rows do nothing on tap.
                if (taskData[position].type == 0) {
                    startActivityForResult(Intent(this@AutoSetActivity, SceneDeviceListActivity::class.java)
                            .putExtra("extra", autoInfo.deviceData as Serializable),
                            getTaskDevice)
                }
            }
        }
    }

    /**
     * The position is captured at long-press time and used after confirmation, and the row is
     * removed locally whatever the server replies.
     */
    private fun removeTask(position: Int) {
        ConfirmDialog(this, "是否移除该任务？",
                object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            val task = taskData[position]
                            // A device row stands for all of deviceData, so the whole group is
                            // cleared and the server is told by autoId alone. A scene row removes
                            // one id and sends the remaining set, e.g. {5, 9} minus 9 sends [5].
                            if (task.type == 0) {
                                autoInfo.deviceData.clear()
                                removeTaskDevice()
                            } else if (task.type == 1) {
                                sceneSet.remove(task.sceneId)
                                updateInfo(UpdateParam(autoInfo.autoId, "scene", gson.toJson(sceneSet)))
                            }
                            taskData.removeAt(position)
                            autoTaskAdapter.notifyDataSetChanged()
                        }
                    }
                }).show()
    }

    private fun removeCondition(position: Int) {
        ConfirmDialog(this, "是否移除该条件？",
                object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            // The condition is read before removeAt so its id can still be sent
                            // after the row has left the list and the adapter has been told.
                            val condition = autoInfo.conditionData[position]
                            autoInfo.conditionData.removeAt(position)
                            autoConditionAdapter.notifyDataSetChanged()
                            removeAutoCondition(condition.conditionId)
                        }
                    }
                }).show()
    }

    override fun showInitData() {
        showLoading()
        // If the "extra" long is missing, the detail request is made with id 0.
        val autoId = intent.getLongExtra("extra", 0)
        enqueueCall(RetrofitUtils.sceneApi.getAutoDetail(SPUtils.getInstance().getString("user_token")!!, autoId), "detail")
    }

    /**
     * Only "detail" and "addCondition" read the response data. The "update", "device", "down",
     * "removeCondition" and "removeTaskDevice" tags all fall to else, which just hides the loading
     * view and shows the message.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "detail" -> {
                dismissLoading()
                autoInfo = gson.fromJson(data, AutoInfo::class.java)
                showAutoInfo()
            }
            "delete" -> {
                dismissLoading()
                toast(msg)
                finish()
            }
            "addCondition" -> {
                dismissLoading()
                toast(msg)
                // The condition parsed from the server reply is appended, not the one chosen
                // locally, so the row carries the conditionId that removeAutoCondition later
                // needs.
                val condition = gson.fromJson(data, AutoCondition::class.java)
                autoInfo.conditionData.add(condition)
                autoConditionAdapter.notifyDataSetChanged()
            }
            else -> {
                dismissLoading()
                toast(msg)
            }
        }
    }

    /**
     * Rebuilds the task rows from autoInfo: a device row first if any devices exist, then one row
     * per scene in sceneData order. With 3 devices and scenes A and B, the rows are "设备组合 3个",
     * "执行场景 A" and "执行场景 B".
     */
    private fun showAutoInfo() {
        findViewById<TextViewPlus>(R.id.sceneName).text = autoInfo.autoName
        findViewById<ImageButton>(R.id.navIcon).setImageResource(if (autoInfo.star) R.mipmap.ic_star_red else R.mipmap.ic_star_gray)
        Glide.with(this).load(autoInfo.autoIcon).error(R.mipmap.ic_scene_sun).into(findViewById<ImageView>(R.id.sceneIcon))
        findViewById<TextViewPlus>(R.id.effectDesc).text = autoInfo.effectTime.effectDesc
        // Logic 0 reads as any-condition and every other value as all-conditions, matching the
        // menu positions 0 and 1 that the logic picker stores.
        findViewById<TextViewPlus>(R.id.conditionLogic).text = if (autoInfo.logic == 0) "满足任一条件" else "满足所有条件"
        autoConditionAdapter = AutoConditionAdapter(this, autoInfo.conditionData)
        findViewById<UnScrollListView>(R.id.conditionList).adapter = autoConditionAdapter
        taskData.clear()
        if (!autoInfo.deviceData.isEmpty()) {
            taskData.add(AutoTask("设备组合", 0, 0, "${autoInfo.deviceData.size}个"))
        }
        // sceneSet is rebuilt together with taskData so the duplicate check in the scene result
        // branch matches the rows shown.
        sceneSet.clear()
        if (!autoInfo.sceneData.isEmpty()) {
            autoInfo.sceneData.forEach {
                sceneSet.add(it.sceneId)
                taskData.add(AutoTask("执行场景", 1, it.sceneId, it.sceneName))
            }
        }
        autoTaskAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not RESULT_OK are ignored, but super is still called for every request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getSceneName) {
                if (data != null) {
                    val result = data.getStringExtra("result")
                    if (result != null) {
                        // An unchanged name sends no request, and neither does an unchanged icon
                        // below.
                        if (result != autoInfo.autoName) {
                            findViewById<TextViewPlus>(R.id.sceneName).text = result
                            autoInfo.autoName = result
                            updateInfo(UpdateParam(autoInfo.autoId, "name", result))
                        }
                    }
                }
            } else if (requestCode == getSceneIcon) {
                if (data != null) {
                    val result = data.getStringExtra("result")
                    if (result != null) {
                        // The comparison is against the current autoIcon. The new value is kept in
                        // sceneImageIcon and in autoInfo.autoIcon.
                        if (result != autoInfo.autoIcon) {
                            sceneImageIcon = result
                            autoInfo.autoIcon = result
                            Glide.with(this).load(sceneImageIcon).error(R.mipmap.ic_scene_sun).into(findViewById<ImageView>(R.id.sceneIcon))
                            updateInfo(UpdateParam(autoInfo.autoId, "icon", result))
                        }
                    }
                }
            } else if (requestCode == getSceneTimer) {
                if (data != null) {
                    // The effect time is applied and sent without comparing it to the old value,
                    // and updateEffect sends the whole autoInfo, not one field.
                    val result = data.getParcelableExtra<EffectTime>("result")
                    if (result != null) {
                        autoInfo.effectTime = result
                        findViewById<TextViewPlus>(R.id.effectDesc).text = result.effectDesc
                        updateEffect()
                    }
                }
            } else if (requestCode == getAutoCondition) {
                if (data != null) {
                    val result = data.getParcelableExtra<AutoCondition>("result")
                    if (result != null) {
                        addCondition(result)
                    }
                }
            } else if (requestCode == getTaskScene) {
                if (data != null) {
                    val result = data.getParcelableExtra<SceneItem>("result")
                    if (result != null) {
                        // A scene already in sceneSet only shows a toast and sends nothing.
                        if (sceneSet.contains(result.id)) {
                            toast("已添加该场景")
                        } else {
                            sceneSet.add(result.id)
                            taskData.add(AutoTask("执行场景", 1, result.id, result.name))
                            autoTaskAdapter.notifyDataSetChanged()
                            // The full id set is sent each time, e.g. {5, 9} plus 12 is sent as a
                            // three-id array. HashSet doesn't keep insertion order, so the array
                            // order may differ from the row order.
                            updateInfo(UpdateParam(autoInfo.autoId, "scene", gson.toJson(sceneSet)))
                        }
                    }
                }
            } else if (requestCode == getTaskDevice) {
                if (data != null) {
                    // The picked list replaces deviceData entirely. The cast to
                    // Collection<Nothing> only satisfies addAll's element type at compile time,
                    // and the elements are not checked here.
                    val result = data.getParcelableArrayListExtra<Parcelable>("result")
                    if (result != null) {
                        autoInfo.deviceData.clear()
                        @Suppress("UNCHECKED_CAST")
                        autoInfo.deviceData.addAll(result as Collection<Nothing>)
                        var exist = false
                        // The device row is found by its name text and its count updated. If 4
                        // devices come back and the row exists it becomes "4个"; if not, a new row
                        // is appended.
                        taskData.forEach {
                            if (it.name == "设备组合") {
                                exist = true
                                it.describe = "${result.size}个"
                            }
                        }
                        if (!exist) taskData.add(AutoTask("设备组合", 0, 0, "${result.size}个"))
                        autoTaskAdapter.notifyDataSetChanged()
                        updateAutoDevice()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends a single field change as UpdateParam(autoId, key, value). The keys used here are
     * "name", "icon", "logic" and "scene", and logic is sent as text such as "1".
     */
    fun updateInfo(updateParam: UpdateParam) {
        showLoading()
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateAutoParam(this, updateParam)
        }, "update")
    }

    private fun updateEffect() {
        showLoading()
        // Unlike updateInfo, this sends the whole autoInfo, which already holds the new
        // effectTime.
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.setAutoEffect(this, autoInfo)
        }, "update")
    }

    private fun updateAutoDevice() {
        showLoading()
        // Sends the whole autoInfo after deviceData has been replaced, under tag "device".
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.updateAutoDevice(this, autoInfo)
        }, "device")
    }

    /**
     * One listener serves every clickable view. The clicked id is compared with each branch's view
     * id, and the views are looked up again on each click.
     */
    private val listener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                // The nav-bar action sends the current autoInfo with tag "down" and, unlike the
                // other requests, shows no loading view first.
                findViewById<TextView>(R.id.navRight).id -> {
                    enqueueCall(RetrofitUtils.sceneApi.autoToHost(SPUtils.getInstance().getString("user_token")!!,
                            autoInfo), "down")
                }
                findViewById<ImageView>(R.id.sceneIcon).id -> {
                    startActivityForResult(Intent(this@AutoSetActivity, IconsActivity::class.java)
                            .putExtra("extra", "scene"),
                            getSceneIcon)
                }
                findViewById<RelativeLayout>(R.id.effectSet).id -> {
                    // The current effectTime is passed as a Parcelable, and the edited one returns
                    // under "result" with getSceneTimer.
                    startActivityForResult(Intent(this@AutoSetActivity, EffectTimeActivity::class.java)
                            .putExtra("extra", autoInfo.effectTime as Parcelable),
                            getSceneTimer)
                }
                findViewById<ImageButton>(R.id.addCondition).id -> {
                    startActivityForResult(Intent(this@AutoSetActivity, AutoConditionDeviceActivity::class.java),
                            getAutoCondition)
                }
                // The menu position is stored directly as autoInfo.logic, so the item order must
                // stay in step with the text mapping in showAutoInfo.
                findViewById<TextViewPlus>(R.id.conditionLogic).id -> {
                    MenuListDialog<String>(this@AutoSetActivity)
                            .setMenuItems(arrayListOf("满足任一条件", "满足所有条件"),
                                    object : MenuListDialog.OnMenuItemClickedListener<String> {
                                        override fun menuItemClicked(value: String, position: Int) {
                                            autoInfo.logic = position
                                            findViewById<TextViewPlus>(R.id.conditionLogic).text = value
                                            updateInfo(UpdateParam(autoInfo.autoId, "logic", "$position"))
                                        }
                                    }).show()
                }
                findViewById<ImageButton>(R.id.addTask).id -> {
                    MenuListDialog<String>(this@AutoSetActivity)
                            .setMenuItems(arrayListOf("设备组合", "我的场景", "消息通知"),
                                    object : MenuListDialog.OnMenuItemClickedListener<String> {
                                        override fun menuItemClicked(value: String, position: Int) {
                                            // Position 0 opens the device picker with the current
                                            // devices and position 1 opens the scene picker; no
                                            // other position has a branch.
                                            when (position) {
                                                0 -> {
                                                    startActivityForResult(Intent(this@AutoSetActivity, SceneDeviceListActivity::class.java)
                                                            .putExtra("extra", autoInfo.deviceData as Serializable),
                                                            getTaskDevice)
                                                }
                                                1 -> {
                                                    startActivityForResult(Intent(this@AutoSetActivity, AutoSceneActivity::class.java), getTaskScene)
                                                }
                                            }
                                        }
                                    }).show()
                }
                findViewById<Button>(R.id.autoDelete).id -> {
                    autoDelete()
                }
                findViewById<RelativeLayout>(R.id.updateName).id -> {
                    // InputExtra carries a title, a hint and the current name; the edited text
                    // returns as the "result" string under getSceneName.
                    startActivityForResult(Intent(this@AutoSetActivity, InputEditActivity::class.java)
                            .putExtra("extra", InputExtra("联动名称", "请输入联动名称", autoInfo.autoName)), getSceneName)
                }
            }
        }
    }

    /**
     * Nothing is added locally here; the row appears only when the "addCondition" response returns
     * the stored condition.
     */
    private fun addCondition(condition: AutoCondition) {
        showLoading()
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.addAutoCondition(this, AddAutoCond(autoInfo.autoId, condition))
        }, "addCondition")
    }

    private fun removeAutoCondition(conditionId: Long) {
        // Ids of zero or below send no request and show an error toast, though removeCondition has
        // already dropped the row locally.
        if (conditionId > 0) {
            showLoading()
            enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
                RetrofitUtils.sceneApi.removeAutoCondition(this, conditionId)
            }, "removeCondition")
        } else {
            toast("数据异常")
        }
    }

    /**
     * Sends only autoId; deviceData has already been cleared locally by removeTask.
     */
    private fun removeTaskDevice() {
        showLoading()
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.run {
            RetrofitUtils.sceneApi.removeAutoDevice(this, autoInfo.autoId)
        }, "removeTaskDevice")
    }
}
