/*
 * Builds a new linkage rule on one screen: a name and icon, an effective-time window, trigger
 * conditions joined by an any/all flag, and tasks that are either one device group or individual
 * scenes. Each choice is made in another activity started with startActivityForResult.
 * onActivityResult folds the returned Parcelable into the shared lists and refreshes the matching
 * adapter. The two adapters wrap conditionData and taskData themselves, so every change to those
 * lists must be followed by notifyDataSetChanged. The confirm button checks the fields, reads
 * home_info and user_token from SPUtils, and sends an AutoInfo through sceneApi.addAuto; the "add"
 * tag sends the success callback back here to close the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AutoInfo
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.model.AutoCondition
import com.ixrario.smart.dev.model.AutoTask
import com.ixrario.smart.dev.model.EffectTime
import com.ixrario.smart.dev.model.SceneDevice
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

class AutoAddActivity : BaseActivity() {
    /**
     * Set only when the launching intent carries a RoomBean under "extra"; the submit branch
     * checks isInitialized before reading it, so without a room, roomId and roomPath stay unset.
     */
    lateinit var room: RoomBean
    /**
     * Given a default in showInitData and replaced by the EffectTime picker result; the effectSet
     * click and the submit branch read it, so both rely on showInitData having run first.
     */
    lateinit var effectTime: EffectTime//生效时间
    /**
     * Holds the position picked in the condition-logic menu, 0 for the first entry and 1 for the
     * second, and is sent unchanged as AutoInfo.logic.
     */
    var logic = 0//条件关系
    /**
     * Request codes that tell onActivityResult which child activity returned; they must stay
     * distinct from one another.
     */
    val getSceneIcon = 0x02
    val getSceneTimer = 0x03
    val getAutoCondition = 0x04
    val getTaskDevice = 0x05
    val getTaskScene = 0x06

    private var conditionData = arrayListOf<AutoCondition>()
    /**
     * Current device-group selection, summarised by one task row of type 0; each device result
     * replaces it entirely, and removing that row clears it.
     */
    private var deviceData = arrayListOf<SceneDevice>()//开关数据
    /**
     * Image URL of the chosen icon, updated from the icon picker and sent as autoIcon on submit.
     */
    var sceneImageIcon = ""

    private lateinit var autoConditionAdapter: AutoConditionAdapter
    /**
     * Rows shown by autoTaskAdapter: at most one device-group row (type 0, sceneId 0) created by
     * the device-result branch, plus one type 1 row per scene.
     */
    var taskData = arrayListOf<AutoTask>()
    /**
     * Ids of scenes already present in taskData; it rejects duplicate scenes and is sent as the
     * scene list, so the scene-result branch and removeTask must keep it in step with taskData.
     */
    var sceneSet = HashSet<Long>()//去重集合
    private lateinit var autoTaskAdapter: AutoTaskAdapter

    /**
     * The adapters receive the same list objects the activity later changes, so those lists must
     * only be mutated, never reassigned, or the views stop reflecting them.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_auto_add)
        setNavTitle("添加联动", true)
        // The confirm label shares the one click listener and is handled by its navRight branch.
        setNavRight("确定", listener)

        //触发条件
        autoConditionAdapter = AutoConditionAdapter(this, conditionData)
        findViewById<UnScrollListView>(R.id.conditionList).adapter = autoConditionAdapter
        //执行任务
        autoTaskAdapter = AutoTaskAdapter(this, taskData)
        findViewById<UnScrollListView>(R.id.taskList).adapter = autoTaskAdapter
    }

    override fun addViewListener() {
        findViewById<ImageView>(R.id.sceneIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.effectSet).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.addCondition).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.addTask).setOnClickListener(listener)
        findViewById<TextViewPlus>(R.id.conditionLogic).setOnClickListener(listener)

        // Returning true consumes the long press, so the removal dialog is the only reaction to
        // it.
        findViewById<UnScrollListView>(R.id.conditionList)
            .setOnItemLongClickListener { _, _, position, _ ->
                removeCondition(position)
                true
            }
        findViewById<UnScrollListView>(R.id.taskList)
            .setOnItemLongClickListener { _, _, position, _ ->
                removeTask(position)
                true
            }
        // Tapping the device-group row reopens the device picker with the current selection so it
        // can be edited; taps on scene rows do nothing.
        findViewById<UnScrollListView>(R.id.taskList).setOnItemClickListener { _, _, i, _ ->
            val task = taskData[i]
            if (task.type == 0) {
                startActivityForResult(
                    Intent(this@AutoAddActivity, SceneDeviceListActivity::class.java)
                        .putExtra("extra", deviceData), getTaskDevice
                )
            }

        }
    }

    /**
     * One handler serves every clickable view, choosing a branch by comparing v.id with the id of
     * each looked-up view, which is its R.id constant.
     */
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                findViewById<ImageView>(R.id.sceneIcon).id -> {
                    // The chosen icon comes back as an IconItem under "result" and is handled by
                    // the getSceneIcon branch.
                    startActivityForResult(Intent(this@AutoAddActivity, IconsActivity::class.java)
                        .putExtra("extra", "scene")
                        .putExtra("flag", true), getSceneIcon)
                }
                // Passes the current effectTime so the picker starts from the existing setting.
                findViewById<RelativeLayout>(R.id.effectSet).id -> {
                    startActivityForResult(
                        Intent(this@AutoAddActivity, EffectTimeActivity::class.java)
                            .putExtra("extra", effectTime), getSceneTimer
                    )
                }
                findViewById<TextViewPlus>(R.id.conditionLogic).id -> {

                    // The picked position becomes logic and the picked label replaces the button
                    // text, so the two always match.
                    MenuListDialog<String>(this@AutoAddActivity)
                        .setMenuItems(
                            arrayListOf("满足任一条件", "满足所有条件"),
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    logic = position
                                    findViewById<TextViewPlus>(R.id.conditionLogic).text = value
                                }
                            }
                        )
                        .show()
                }
                findViewById<ImageButton>(R.id.addCondition).id -> {
                    // Position 0 opens the device-condition picker, whose AutoCondition result is
                    // appended to conditionData in onActivityResult.
                    MenuListDialog<String>(this@AutoAddActivity)
                        .setMenuItems(
                            arrayListOf("设备状态变化", "气象条件变化", "GPS位置变化"),
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    when (position) {
                                        0 -> {
                                            startActivityForResult(
                                                Intent(
                                                    this@AutoAddActivity,
                                                    AutoConditionDeviceActivity::class.java
                                                ), getAutoCondition
                                            )
                                        }
                                    }
                                }
                            }
                        )
                        .show()
                }
                findViewById<ImageButton>(R.id.addTask).id -> {
                    // Position 0 passes deviceData so the picker starts from the existing group;
                    // position 1 opens the scene chooser, whose result is checked against
                    // sceneSet.
                    MenuListDialog<String>(this@AutoAddActivity)
                        .setMenuItems(
                            arrayListOf("设备组合", "我的场景", "消息通知"),
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    when (position) {
                                        0 -> {
                                            startActivityForResult(
                                                Intent(this@AutoAddActivity, SceneDeviceListActivity::class.java)
                                                    .putExtra("extra", deviceData),
                                                getTaskDevice
                                            )
                                        }
                                        1 -> {
                                            startActivityForResult(
                                                Intent(this@AutoAddActivity, AutoSceneActivity::class.java),
                                                getTaskScene
                                            )
                                        }
                                    }
                                }
                            }
                        )
                        .show()
                }
                // Checks run in order (name, conditions, tasks, stored home), and each failure
                // toasts and returns before any request is built.
                findViewById<TextView>(R.id.navRight).id -> {
                    val sceneName = findViewById<EditText>(R.id.sceneName)
                    if (TextUtils.isEmpty(sceneName.text)) {
                        toast("请输入联动名称")
                        return
                    }

                    if (conditionData.isEmpty()) {
                        toast("请添加触发条件")
                        return
                    }

                    if (taskData.isEmpty()) {
                        toast("请添加执行任务")
                        return
                    }

                    // The home is read from JSON stored under "home_info"; with nothing stored the
                    // result is null and submission stops here.
                    val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
                    if (home == null) {
                        toast("房屋信息不存在")
                        return
                    }

                    val autoInfo = AutoInfo()
                    autoInfo.homeId = home.homeId
                    autoInfo.autoName = findViewById<EditText>(R.id.sceneName).text.toString()
                    autoInfo.autoIcon = sceneImageIcon
                    // Reading an uninitialised lateinit throws
                    // UninitializedPropertyAccessException, so this check lets the rule be saved
                    // without a room.
                    if (this@AutoAddActivity::room.isInitialized) {
                        autoInfo.roomId = room.roomId
                        autoInfo.roomPath = room.name
                    }
                    autoInfo.effectTime = effectTime
                    autoInfo.logic = logic
                    autoInfo.conditionData = conditionData
                    autoInfo.deviceData = deviceData
                    autoInfo.sceneSet = sceneSet
                    // A request is sent only when a token is stored; showLoading here is paired
                    // with dismissLoading in the "add" success callback.
                    val token = SPUtils.getInstance().getString("user_token")
                    if (token != null) {
                        showLoading()
                        enqueueCall(
                            RetrofitUtils.sceneApi.addAuto(token, autoInfo), "add"
                        )
                    }
                }
            }
        }
    }

    /**
     * After confirmation it also undoes side state: removing the type 0 row clears deviceData so
     * the next device pick creates a fresh row, and removing a type 1 row drops its id from
     * sceneSet so that scene can be added again.
     */
    private fun removeTask(position: Int) {
        ConfirmDialog(this, "是否移除该任务？", object : DialogConfirmListener {
            override fun onDialogConfirm(confirm: Boolean, value: Any?) {
                if (confirm) {
                    val autoTask = taskData[position]
                    if (autoTask.type == 0) {
                        deviceData.clear()
                    } else if (autoTask.type == 1) {
                        sceneSet.remove(autoTask.sceneId)
                    }
                    taskData.removeAt(position)
                    autoTaskAdapter.notifyDataSetChanged()
                }
            }
        }).show()
    }

    //移除条件
    private fun removeCondition(position: Int) {
        // After a confirmed removal the deviceConditions container is hidden once the list is
        // empty, matching what the add branch in onActivityResult does.
        ConfirmDialog(this, "是否移除该条件？", object : DialogConfirmListener {
            override fun onDialogConfirm(confirm: Boolean, value: Any?) {
                if (confirm) {
                    conditionData.removeAt(position)
                    autoConditionAdapter.notifyDataSetChanged()
                    findViewById<LinearLayout>(R.id.deviceConditions).visibility =
                        if (conditionData.isNotEmpty()) View.VISIBLE else View.GONE
                }
            }
        }).show()
    }

    /**
     * Runs the room lookup and sets the default effect time, whose description is shown at once.
     */
    override fun showInitData() {

        intent.getParcelableExtra<RoomBean>("extra")?.let {
            room = it
        }

        effectTime = EffectTime(0, "", "", "1111111")
        findViewById<TextViewPlus>(R.id.effectDesc).text = effectTime.effectDesc
    }

    /**
     * Only the "add" tag is handled: it dismisses the loading view, shows the server message and
     * closes the screen.
     */
    override fun onApiResponseSuccess(tag: String?, result: JsonElement?, statusCode: Int, message: String?) {
        if (tag == "add") {
            dismissLoading()
            toast(message)
            finish()
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, change nothing; super is still
     * called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                getSceneIcon -> {
                    if (data != null) {
                        val iconItem = data.getParcelableExtra<IconItem>("result")
                        if (iconItem != null) {
                            sceneImageIcon = iconItem.imageUrl
                            val sceneName = findViewById<EditText>(R.id.sceneName)
                            // The icon name fills the name field only while the user has typed
                            // nothing, so a typed name is never overwritten.
                            if (TextUtils.isEmpty(sceneName.text)) {
                                findViewById<EditText>(R.id.sceneName).setText(iconItem.name)
                            }
                            // Hides the select-icon hint; if the image fails to load, Glide shows
                            // ic_scene_sun in its place.
                            findViewById<TextViewPlus>(R.id.selectIcon).visibility = View.GONE
                            Glide.with(this)
                                .load(iconItem.imageUrl)
                                .error(R.mipmap.ic_scene_sun)
                                .into(findViewById<ImageView>(R.id.sceneIcon))
                        }
                    }
                }
                getSceneTimer -> {
                    if (data != null) {
                        val time = data.getParcelableExtra<EffectTime>("result")
                        if (time != null) {
                            effectTime = time
                            findViewById<TextViewPlus>(R.id.effectDesc).text = time.effectDesc
                        }
                    }
                }
                getAutoCondition -> {
                    if (data != null) {
                        val autoCondition = data.getParcelableExtra<AutoCondition>("result")
                        if (autoCondition != null) {
                            conditionData.add(autoCondition)
                            autoConditionAdapter.notifyDataSetChanged()
                            // Shows the conditions container once the first condition exists.
                            findViewById<LinearLayout>(R.id.deviceConditions).visibility = if (conditionData.isNotEmpty()) View.VISIBLE else View.GONE
                        }
                    }
                }
                getTaskScene -> {
                    if (data != null) {
                        val sceneItem = data.getParcelableExtra<SceneItem>("result")
                        if (sceneItem != null) {
                            // Example: after scene 12 is added, choosing 12 again only toasts and
                            // leaves taskData and sceneSet unchanged.
                            if (sceneSet.contains(sceneItem.id)) {
                                toast("已添加该场景")
                            } else {
                                sceneSet.add(sceneItem.id)
                                taskData.add(AutoTask("执行场景", 1, sceneItem.id, sceneItem.name))
                                autoTaskAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
                getTaskDevice -> {
                    if (data != null) {
                        val result = data.getParcelableArrayListExtra<SceneDevice>("result")
                        if (result != null) {
                            // The returned list replaces the whole selection rather than adding to
                            // it.
                            deviceData.clear()
                            deviceData.addAll(result)
                            var exists = false
                            // The device-group row is found by its name, not its type, and its
                            // describe is set to the new count, e.g. three devices give "3个".
                            taskData.forEach {
                                if (it.name == "设备组合") {
                                    it.describe = "${deviceData.size}个"
                                    exists = true
                                }
                            }
                            // With no such row yet, a type 0 row with sceneId 0L is appended, so
                            // repeated device picks update one row instead of adding more.
                            if (!exists) {
                                taskData.add(AutoTask("设备组合", 0, 0L, "${deviceData.size}个"))
                            }
                            autoTaskAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
