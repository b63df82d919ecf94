/*
 * Drives the per-key configuration screen for one key panel. setLayout reads the panel and home,
 * builds one view per key, then loads saved key settings over HTTP. setChecked selects a key and
 * fills in its type and task fields. The pick buttons open a type menu or a task-editing activity,
 * and onActivityResult writes each result into panelConfigData under the key's index, adding 16
 * for long-press. Saving uploads every configured task and starts a countdown. The countdown ends
 * when a "panel-write" Back message arrives, closing the screen on code 0, or when it times out.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.PanelJsonEntityDao
import com.ixrario.smart.db.entity.PanelJsonEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.api.request.PanelKeyConfig
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.PanelConfigData
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.model.KeyConfigTask
import com.ixrario.smart.dev.model.KeyType
import com.ixrario.smart.dev.model.PanelDeviceJson
import com.ixrario.smart.dev.model.PanelKeyBean
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog

import kotlinx.android.synthetic.main.activity_panel_config3.*

@Deprecated("备份")
class PanelConfig3Activity : BaseActivity() {

    // Request codes for startActivityForResult. The "2" codes carry a key's second task (task2)
    // and are chosen only from the two-option menu of 3002 keys.
    private val getKeyClickTask = 1
    private val getKeyLongClickTask = 2
    private val getKeyClickTask2 = 3
    private val getKeyLongClickTask2 = 4
    internal val getSenseTask = 5
    internal val getKeyName = 6

    // Holds the visible key labels in panel order. Position 8 shows key index 9, because index 8
    // is reserved for the sense task.
    private val keyList = java.util.ArrayList<TextView>()
    private val keyRes = arrayOf(R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9
    )
    // Each entry holds typeValue, typeName and configType. configType picks the editor in
    // skipTaskConfig: 3001 opens the scene picker, 3002 a two-task menu, 1002
    // PanelDeviceL2Activity and any other value PanelDeviceActivity. typeValue is matched against
    // the brand field of Location reports.
    internal val keyTypeMap = arrayListOf(
        KeyType(0, "情景键", 3001),
        KeyType(2, "二键循环", 3002),
        KeyType(5, "开窗键", 2001),
        KeyType(6, "关窗键", 2001),
        KeyType(7, "开停键", 2001),
        KeyType(8, "关停键", 2001),
        KeyType(9, "调光键", 1002),
        KeyType(10, "门磁键", 3002),
        KeyType(11, "离家键", 3001),
        KeyType(16, "乒乓键", 1001),
        KeyType(17, "红外键", 3001),
        KeyType(18, "睡眠键", 3001),
        KeyType(19, "报警键", 3001),
        KeyType(20, "紧急键", 3001),
        KeyType(21, "窗帘键", 2001),
        KeyType(22, "双色调亮度", 1003),
        KeyType(23, "双色调色温", 1004),
        KeyType(24, "RGBW调亮度", 1005)
    )

    internal var panelConfigData = PanelConfigData()

    // Maps a key index to the type chosen for it. Indices 0–7 and 9 are short presses, 8 is the
    // sense task and index+16 is a long press. getConfigTask2 reads this map when building a task.
    internal var selectKeyTypeMap = HashMap<Int, KeyType>()


    private val listener = View.OnClickListener { v ->
        if (v.id == findViewById<ImageButton>(R.id.navIcon).id) {
            // Opens the panel settings screen, passing the whole panel item.
            startActivity(
                Intent(this@PanelConfig3Activity, PanelSetActivity::class.java)
                    .putExtra("extra", panel as Parcelable)
            )
        } else if (v.id == updateName.id) {
            // The returned name arrives under request code getKeyName and is applied to the
            // current keyIndex.
            startActivityForResult(
                Intent(this, InputEditActivity::class.java)
                    .putExtra("extra", InputExtra("按键名称", "请输入按键名称", keyName.text.toString()) as Parcelable),
                getKeyName
            )
        } else if (v.id == R.id.navRight) {
            // Collects every configured key task for this home and panel. An empty list aborts the
            // save before any request or timer starts.
            val list = panelConfigData.getPanelKeyConfigList(home.homeId, panel.id)
            if (list.isEmpty()) {
                toast("未配置按键任务")
                return@OnClickListener
            }
            // If no token is stored, call is null and is still handed to enqueueCall.
            val call = SPUtils.getInstance().getString("user_token")?.let {
                RetrofitUtils.debugApi.addPanelConfigs(it, list)
            }
            // The "add" response only stores the returned JSON locally. Success is judged later
            // from the "panel-write" Back message or the timer.
            enqueueCall(call, "add")
            startCountTimer()
        } else if (v.id == R.id.key1) {
            setChecked(0)
        } else if (v.id == R.id.key2) {
            setChecked(1)
        } else if (v.id == R.id.key3) {
            setChecked(2)
        } else if (v.id == R.id.key4) {
            setChecked(3)
        } else if (v.id == R.id.key5) {
            setChecked(4)
        } else if (v.id == R.id.key6) {
            setChecked(5)
        } else if (v.id == R.id.key7) {
            setChecked(6)
        } else if (v.id == R.id.key8) {
            setChecked(7)
        } else if (v.id == R.id.key9) {
            // The ninth key uses index 9, not 8, so it does not clash with the sense task stored
            // at 8.
            setChecked(9)
        } else if (v.id == R.id.selectType1) {
            MenuListDialog<KeyType>(this)
                .setMenuItems(keyTypeMap, object : MenuListDialog.OnMenuItemClickedListener<KeyType> { override fun menuItemClicked(value: KeyType, position: Int) {
                    keyType1.text = value.typeName
                    // Stores the chosen type for the current key. The task text is then
                    // recomputed, since an existing task may not suit the new type.
                    selectKeyTypeMap[keyIndex] = value
                    task1.text = panelConfigData.getConfigTaskDisplay(keyIndex)
                }}).show()
        } else if (v.id == R.id.setTask1) {
            // A task can be edited only after a type is picked, either here or from a Location
            // report or saved config.
            if (selectKeyTypeMap.containsKey(keyIndex)) {
                selectKeyTypeMap[keyIndex]?.let {
                    skipTaskConfig(it, false)
                }
            } else {
                toast("请选择按键类型")
            }
        } else if (v.id == R.id.setTask2) {
            // Long presses are always scene keys, stored at keyIndex + 16. For example, key 2's
            // long press uses index 18.
            selectKeyTypeMap[keyIndex + 16] = KeyType(0, "情景键", 3001)
            skipTaskConfig(KeyType(0, "情景键", 3001), true)
        } else if (v.id == R.id.selectSense) {
            // The sense task lives at fixed index 8 and is always a scene key.
            selectKeyTypeMap[8] = KeyType(0, "情景键", 3001)
            startActivityForResult(
                Intent(this, KeyPanelSceneActivity::class.java)
                    .putExtra("key", PanelKeyBean(panel.id, panel.addr, 8) as Parcelable)
                    .apply {
                        if (panelConfigData.isMonitorConfig()) {
                            // An existing sense task is passed in only when isMonitorConfig
                            // reports one, so getKeyConfig(8) is assumed non-null there.
                            putExtra("extra", panelConfigData.getKeyConfig(8)!!.task1)
                        }
                    },
                getSenseTask
            )
        }
    }

    /**
     * 按键申明，选线按键类型，目标。配置各按键类型数据结构，保存配置到数据库，
     * 下发按键任务，查询，更新业务结构
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_config3)
        setNavRight("保存", listener)
        setNavIcon(R.mipmap.ic_home_setting, listener)
        // panel, the DAOs and home must be set before anything below and before any listener or
        // response handler reads them.
        panel = intent.getParcelableExtra<Parcelable>("extra") as KeyPanelItem
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        panelJsonEntityDao = DbManager.getDaoSession(this).panelJsonEntityDao
        setNavTitle(panel.panelName, true)
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        if (ConfigData.layoutMap.containsKey(panel.type)) {
            val keyView = LayoutInflater.from(this).inflate(ConfigData.layoutMap[panel.type]!!, null, false)
            // The thousands digit of panel.type is the key count. For example, type 4001 gives
            // index 3, so keys 0–3 are wired. type 9xxx also wires key9 into position 8.
            initKeyList(panel.type / 1000 - 1, keyView)
            panelLayout.addView(keyView)
            senseView.visibility = if (panel.supportSense) View.VISIBLE else View.GONE
        }

        // The key list arrives asynchronously. setChecked below first runs with no config loaded
        // and runs again when "list" succeeds or fails.
        getPanelList()
        startKeepService()
        keyIndex = intent.getIntExtra("key", 0)
        // Falls back to the first key when the requested index is not below the key count. For a
        // 4-key panel, index 4 or higher becomes 0.
        if (keyIndex >= panel.type / 1000) {
            keyIndex = 0
        }
        setChecked(keyIndex)
    }


    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "Back" -> {
                val backValue = gson.fromJson<BackValue>(response, BackValue::class.java)
                // Only the write acknowledgement ends the save countdown. A non-zero code keeps
                // the screen open and shows the code.
                if ("panel-write" == backValue.control) {
                    toast(if (backValue.code == 0) "下发成功" else "下发失败," + backValue.code)
                    endCountTimer(backValue.code == 0)
                }
            }
            "Location" -> {
                LogUtils.error(response)
                val locationValue = gson.fromJson<LocationValue>(response, LocationValue::class.java)
                // Applies a reported key type only when it is for this panel's address and the
                // currently selected key. st must be 99. The report's brand is matched to a
                // typeValue in keyTypeMap.
                if (locationValue.st == 99 && panel.addr == locationValue.address && keyIndex == locationValue.channel) {
                    for (keyType in keyTypeMap) {
                        if (keyType.typeValue == locationValue.brand) {
                            selectKeyTypeMap[keyIndex] = keyType
                            keyType1.text = keyType.typeName
                        }
                    }
                }
            }
        }
    }

    private fun getPanelList() {
        // The result is handled under tag "list" in onApiResponseSuccess or onApiResponseError.
        enqueueCall(
            RetrofitUtils.debugApi.getPanelKeys(
                SPUtils.getInstance().getString("user_token")!!, panel.id
            ), "list"
        )
    }

    private fun initKeyList(index: Int, keyView: View) {
        // index is inclusive, so index + 1 views are added, in keyRes order.
        for (i in 0..index) {
            keyList.add(keyView.findViewById(keyRes[i]))
            keyList[i].setOnClickListener(listener)
        }
    }

    // Copies saved names and types into the labels and selectKeyTypeMap. Position 8 reads key
    // index 9.
    private fun refreshKeyName() {
        for ((i, view) in keyList.withIndex()) {
            if (i == 8) {
                view.text = panelConfigData.getKeyName(9)
                val keyConfig = panelConfigData.getKeyConfig(9)
                if (keyConfig != null) {
                    selectKeyTypeMap[9] = KeyType(keyConfig.typeValue, keyConfig.typeName, keyConfig.configType)
                }
            } else {
                view.text = panelConfigData.getKeyName(i)
                val keyConfig = panelConfigData.getKeyConfig(i)
                if (keyConfig != null) {
                    selectKeyTypeMap[i] = KeyType(keyConfig.typeValue, keyConfig.typeName, keyConfig.configType)
                }
            }
        }
    }

    // Sets keyIndex and recolors the labels: red for the selected key, green for keys whose config
    // is done, and gray otherwise.
    internal fun setChecked(index: Int) {
        keyIndex = index

        for (i in 0 until keyList.size) {
            if (index == i) {
                keyList[i].setTextColor(Color.RED)
            } else {
                keyList[i].setTextColor(
                    if (panelConfigData.isKeyConfigDone(if (i == 8) 9 else i)) {
                        Color.GREEN
                    } else {
                        Color.parseColor("#757575")
                    }
                )
            }
        }
        // Index 9 has no list position of its own, so its label at position 8 is highlighted here.
        if (index == 9) {
            keyList[8].setTextColor(Color.RED)
        }
        keyName.text = panelConfigData.getKeyName(index)
        senseTask.text = if (panelConfigData.isMonitorConfig()) "已设置" else ""
        // A saved short-press config fills the type and task fields. Without one, the fields are
        // cleared and a type query is sent for the key.
        if (panelConfigData.isKeyConfig(index)) {
            panelConfigData.getKeyConfig(index)?.let {
                keyType1.text = it.typeName
                task1.text = panelConfigData.getConfigTaskDisplay(it)
            }
        } else {
            searchKeyType(index)
            task1.text = ""
            keyType1.text = ""
        }
        // The long-press slot shows its saved type, or the scene-key default assigned by setTask2.
        if (panelConfigData.isKeyConfig(index + 16)) {
            panelConfigData.getKeyConfig(index + 16)?.let {
                keyType2.text = it.typeName
                task2.text = panelConfigData.getConfigTaskDisplay(it)
            }
        } else {
            keyType2.text = "情景键"
            task2.text = ""
        }
    }

    /**
     * 查询专业器上报，获取config_type
     */
    private fun searchKeyType(keyIndex: Int) {
        // Sends "panel-type" as addr × 256 + key. For example, addr 3 and key 2 send "770". The
        // HTTP reply is only logged under "type"; a type is applied only by a matching Location
        // message.
        val call = SPUtils.getInstance().getString("user_token")?.let {
            RetrofitUtils.debugApi.uploadHostCmd(it,
                HostCmd("SH-COMPANY", home.deviceSn,
                    hashMapOf("panel-type" to (panel.addr * 256 + keyIndex).toString())))
        }
        enqueueCall(call, "type")
    }

    /**
     * 跳转各种按键任务配置
     */
    internal fun skipTaskConfig(config: KeyType, isLongClick: Boolean) {
        // Long presses read and write index keyIndex + 16. The existing config seeds each editor,
        // and an empty string is sent when there is none.
        val configData = panelConfigData.getKeyConfig(if (isLongClick) keyIndex + 16 else keyIndex)
        when (config.configType) {
            1002 -> {
                startActivityForResult(
                    Intent(this, PanelDeviceL2Activity::class.java)
                        .putExtra("extra", config.configType)
                        .putExtra("config", if (configData != null) configData.deviceJson else ""),
                    if (isLongClick) getKeyLongClickTask else getKeyClickTask
                )
            }
            3001 -> {
                startActivityForResult(
                    Intent(this, KeyPanelSceneActivity::class.java)
                        .putExtra("extra", if (configData != null) configData.task1 else "")
                        .putExtra("key", PanelKeyBean(panel.id, panel.addr, if (isLongClick) keyIndex + 16 else keyIndex) as Parcelable),
                    if (isLongClick) getKeyLongClickTask else getKeyClickTask
                )
            }
            3002 -> {
                // Door-magnet keys (typeValue 10) label the two options as open-door and
                // close-door scenes. Other 3002 keys get first/second settings.
                val dataList = if (config.typeValue == 10) arrayListOf("开门情景(有人)", "关门情景(无人)") else arrayListOf("一键设置", "二键设置")
                MenuListDialog<String>(this)
                    .setMenuItems(dataList, object : MenuListDialog.OnMenuItemClickedListener<String> { override fun menuItemClicked(value: String, position: Int) {
                        // Option 0 edits task1 through the ordinary request code, and option 1
                        // edits task2 through the "2" code.
                        val isClickKey = position == 0
                        val taskData = configData?.run { if (isClickKey) task1!! else task2!! } ?: ""
                        startActivityForResult(
                            Intent(this@PanelConfig3Activity, KeyPanelSceneActivity::class.java)
                                .putExtra("key", PanelKeyBean(panel.id, panel.addr, if (isLongClick) keyIndex + 16 else keyIndex) as Parcelable)
                                .putExtra("extra", taskData),
                            if (isLongClick) {
                                if (isClickKey) getKeyLongClickTask else getKeyLongClickTask2
                            } else {
                                if (isClickKey) getKeyClickTask else getKeyClickTask2
                            }
                        )
                    }}).show()
            }
            else -> {
                // No existing config is passed here. The result comes back as a device id read in
                // updateKeyConfigTask.
                startActivityForResult(
                    Intent(this, PanelDeviceActivity::class.java).putExtra("extra", config.configType),
                    if (isLongClick) getKeyLongClickTask else getKeyClickTask
                )
            }
        }
    }

    override fun addViewListener() {
        selectType1.setOnClickListener(listener)
        setTask1.setOnClickListener(listener)
        setTask2.setOnClickListener(listener)
        selectSense.setOnClickListener(listener)
        updateName.setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                val listType = object : TypeToken<java.util.ArrayList<PanelKeyConfig?>?>() {}.type
                val list = gson.fromJson<java.util.ArrayList<PanelKeyConfig>>(data, listType)
                list?.run {
                    panelConfigData.initConfigData(this)
                    refreshKeyName()
                }
                // Runs even when the body parses to null, so the selected key is always redrawn.
                setChecked(keyIndex)
            }
            "add" -> {
                // The returned string is kept per panel in the local database.
                data?.asString?.let { savePanelJson(it) }
            }
            "type" -> {
                LogUtils.error(mTAG, "$tag - $msg")
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // On failure the key is still redrawn, with whatever config panelConfigData already holds.
        when (tag) {
            "list" -> setChecked(keyIndex)
        }
    }

    internal lateinit var countTimer: CountDownTimer
    internal fun startCountTimer() {
        showLoading(false, "配置下发中")
        // The timeout grows with the key count: 5 s per key plus 10 s. A 4-key panel waits 4 ×
        // 5000 + 10000 = 30000 ms. onFinish reports a timeout and keeps the screen open.
        countTimer = object : CountDownTimer(panel.type / 1000 * 5000L + 10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                toast("下发超时")
                endCountTimer(false)
            }
        }
        countTimer.start()
    }

    private fun endCountTimer(success: Boolean) {
        // The check avoids touching the unassigned lateinit, which would throw if a Back message
        // arrives before any save.
        if (::countTimer.isInitialized) {
            countTimer.cancel()
        }
        dismissLoading()
        if (success) finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == getKeyName) {
                data?.getStringExtra("result")?.let {
                    panelConfigData.updateKeyName(keyIndex, it)
                    keyName.text = it
                    // Key 9's label is at position 8. Every other index matches its list position.
                    if (keyIndex == 9) {
                        keyList[8].text = it
                    } else {
                        keyList[keyIndex].text = it
                    }
                }
            } else if (requestCode == getKeyClickTask) {
                updateKeyConfigTask(keyIndex, data)
            } else if (requestCode == getKeyLongClickTask) {
                updateKeyConfigTask(keyIndex + 16, data)
            } else if (requestCode == getKeyClickTask2) {
                // The second task keeps the key's index but fills task2 and task2Cmd. Its status
                // text is shown in the task1 field.
                val configData = getConfigTask2(keyIndex)

                data?.getStringExtra("result")?.let {
                    configData.task2 = it
                    task1.text = if ("[]" == it) "" else "已设置"
                }
                data?.getStringExtra("cmd")?.let {
                    configData.task2Cmd = it
                }
                panelConfigData.setKeyConfig(keyIndex, configData)
            } else if (requestCode == getKeyLongClickTask2) {
                // Same as above, for the long-press slot at keyIndex + 16, shown in the task2
                // field.
                val configData = getConfigTask2(keyIndex + 16)

                data?.getStringExtra("result")?.let {
                    configData.task2 = it
                    task2.text = if ("[]" == it) "" else "已设置"
                }
                data?.getStringExtra("cmd")?.let {
                    configData.task2Cmd = it
                }
                panelConfigData.setKeyConfig(keyIndex + 16, configData)
            } else if (requestCode == getSenseTask) {
                // The sense result is stored as task1 of index 8 and flagged in senseTask.
                val configData = getConfigTask2(8)

                data?.getStringExtra("result")?.let {
                    configData.task1 = it
                    senseTask.text = if ("[]" == it) "" else "已设置"
                }
                data?.getStringExtra("cmd")?.let {
                    configData.task1Cmd = it
                }
                panelConfigData.setKeyConfig(8, configData)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    // Returns the key's existing config with its type fields overwritten from selectKeyTypeMap, or
    // a new one with the key's name and empty task strings. A missing type falls back to a scene
    // key and shows a toast. Callers store the result with setKeyConfig.
    private fun getConfigTask2(keyIndex: Int): KeyConfigTask {
        var configData = panelConfigData.getKeyConfig(keyIndex)
        val keyType = selectKeyTypeMap[keyIndex] ?: KeyType(0, "情景键", 3001).also { toast("按键类型异常") }
        if (configData == null) {
            configData = KeyConfigTask(keyType.typeValue, keyType.typeName, keyType.configType, panelConfigData.getKeyName(keyIndex), "", "", "", "", "", "")
        } else {
            configData.typeValue = keyType.typeValue
            configData.typeName = keyType.typeName
            configData.configType = keyType.configType
        }
        return configData
    }


    private fun updateKeyConfigTask(keyIndex: Int, data: Intent?) {
        val configData = getConfigTask2(keyIndex)
        // The config type set in getConfigTask2 decides how the result is read. Index 16 and above
        // refreshes the long-press field.
        when (configData.configType) {
            1002 -> {
                // For 1002 the result is a PanelDeviceJson string, stored as both deviceJson and
                // deviceCmd. Its name is shown.
                data?.getStringExtra("result")?.run {
                    configData.deviceJson = this
                    configData.deviceCmd = this
                    gson.fromJson(this, PanelDeviceJson::class.java).run {
                        if (keyIndex < 16) {
                            task1.text = name
                        } else {
                            task2.text = name
                        }
                    }
                }
            }
            3001, 3002 -> {
                // "[]" means no scene was chosen, so the status text is cleared instead of set.
                data?.getStringExtra("result")?.let {
                    configData.task1 = it
                    if (keyIndex < 16) {
                        task1.text = if ("[]" == it) "" else "已设置"
                    } else {
                        task2.text = if ("[]" == it) "" else "已设置"
                    }
                }
                data?.getStringExtra("cmd")?.let {
                    configData.task1Cmd = it
                }
            }
            else -> {
                // For other types the result is a device id. The loaded device is turned into the
                // same JSON for both deviceJson and deviceCmd, with an empty int array.
                val deviceId = data?.getLongExtra("result", 0L)
                val deviceEntity = deviceEntityDao.load(deviceId)
                configData.deviceJson = gson.toJson(PanelDeviceJson(
                    deviceEntity.deviceId, deviceEntity.st, deviceEntity.si,
                    deviceEntity.brand, deviceEntity.addr, deviceEntity.channel,
                    deviceEntity.name, intArrayOf()))
                configData.deviceCmd = gson.toJson(PanelDeviceJson(
                    deviceEntity.deviceId, deviceEntity.st, deviceEntity.si,
                    deviceEntity.brand, deviceEntity.addr, deviceEntity.channel,
                    deviceEntity.name, intArrayOf()))
                task1.text = deviceEntity.name
            }
        }
        panelConfigData.setKeyConfig(keyIndex, configData)
    }

    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var panelJsonEntityDao: PanelJsonEntityDao

    // Keeps one row per panel id: an existing row gets the new JSON, and otherwise a new entity is
    // created for this home.
    private fun savePanelJson(jsonData: String) {
        var entity = panelJsonEntityDao.queryBuilder().where(PanelJsonEntityDao.Properties.PanelId.eq(panel.id)).unique()
        if (entity != null) {
            entity.jsonData = jsonData
        } else {
            entity = PanelJsonEntity(panel.id, home.homeId, 0, jsonData)
        }
        panelJsonEntityDao.saveInTx(entity)
    }

    lateinit var panel: KeyPanelItem
    lateinit var home: HomeBean

    var keyIndex = 0
}
