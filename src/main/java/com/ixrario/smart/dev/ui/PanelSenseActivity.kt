/*
 * Edits the configuration of a sensor panel's single key, index 0, and posts it to the server.
 * Saved key configs are loaded over the API into keyClickMap, which mirrors every edit and is the
 * only source for the save request. The key type can be chosen from a menu or filled in by a
 * "Location" service message. The task and name are edited in child activities whose results come
 * back through onActivityResult. A successful save also stores the returned string locally by
 * panel id.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.PanelJsonEntity
import com.ixrario.smart.db.dao.PanelJsonEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.api.request.PanelKeyConfig
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.model.KeyConfigTask
import com.ixrario.smart.dev.model.KeyType
import com.ixrario.smart.dev.model.PanelDeviceJson
import com.ixrario.smart.dev.model.PanelKeyBean
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

import kotlinx.android.synthetic.main.activity_panel_sense_config.*

class PanelSenseActivity : BaseActivity() {

    // Read from the "extra" intent extra in setLayout, so every other member assumes setLayout has
    // already run.
    private lateinit var panel: KeyPanelItem
    private lateinit var home: HomeBean

    private lateinit var panelJsonEntityDao: PanelJsonEntityDao

    // Request codes that let onActivityResult tell the task result apart from the key-name result.
    private val getKeyClickTask = 1
    val getKeyName = 6
    // Both choices share configType 3001, so showTaskInfo shows a fixed marker for either one
    // instead of parsing a device name.
    val keyTypeMap = arrayListOf(
            KeyType(17, "红外键(常闭)", 3001),
            KeyType(19, "报警键(常开)", 3001)
    )
    // Maps key index to its pending config and holds exactly what is sent on save. The UI only
    // ever writes index 0, but the server list may fill other indices.
    var keyClickMap = HashMap<Int, KeyConfigTask>()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_sense_config)
        setNavRight("保存", listener)
        setNavIcon(R.mipmap.ic_home_setting, listener)

        // The non-null assertion makes the activity crash at start if the panel extra is missing.
        panel = intent.getParcelableExtra("extra")!!
        panelJsonEntityDao = DbManager.getDaoSession(this).panelJsonEntityDao
        setNavTitle(panel.panelName, true)
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        // The load is async; its reply fills keyClickMap in onApiResponseSuccess under the "list"
        // tag.
        getPanelList()
        startKeepService()
    }

    override fun serviceResponse(key: String, value: String) {
        when (key) {
            "Location" -> {
                val location = gson.fromJson(value, LocationValue::class.java)
                // A message counts only if st is 0 and its address is this panel's address on
                // channel 0.
                if (location.st == 0) {
                    if (panel.addr == location.address && location.channel == 0) {
                        for (keyType in keyTypeMap) {
                            // The brand is matched against typeValue, so 17 or 19 picks a type.
                            // This only happens while no type is chosen, so a menu choice is never
                            // overwritten.
                            if (keyType.typeValue == location.brand && setKeyType1 == null) {
                                keyType1.text = keyType.typeName
                                setKeyType1 = keyType
                                // A type change drops the stored config for key 0, so its old task
                                // cannot be saved under the new type.
                                keyClickMap.remove(0)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getPanelList() {
        val call =
            RetrofitUtils.debugApi.getPanelKeys(SPUtils.getInstance().getString("user_token")!!, panel.id)
        enqueueCall(call, "list")
    }

    // If a config exists, its values go into the type, name and task views. If not, a host command
    // asks the device for the key type.
    private fun setChecked(keyIndex: Int) {
        if (keyClickMap.containsKey(keyIndex)) {
            setKeyType1 = KeyType(keyClickMap[keyIndex]!!.typeValue, keyClickMap[keyIndex]!!.typeName, keyClickMap[keyIndex]!!.configType)
            keyType1.text = keyClickMap[keyIndex]!!.typeName
            keyName.text = keyClickMap[keyIndex]!!.keyName
            key1.text = keyClickMap[keyIndex]!!.keyName
            if (TextUtils.isEmpty(keyClickMap[keyIndex]!!.task1)) {
                task1.text = ""
            } else {
                showTaskInfo(keyClickMap[keyIndex]!!.configType, keyClickMap[keyIndex]!!.task1!!, task1)
            }
        } else {
            task1.text = ""
            // The "panel-type" value packs the panel address and key index. For example, address 5
            // and key 0 give 5 * 256 + 0 = 1280. If no token is stored, call is null.
            val call = SPUtils.getInstance().getString("user_token")?.let {
                RetrofitUtils.debugApi.uploadHostCmd(
                        it, HostCmd(
                        "SH-COMPANY", home.deviceSn, hashMapOf(
                            "panel-type" to (panel.addr * 256 + keyIndex).toString()
                        )
                    )
                )
            }
            enqueueCall(call, "type")
        }
    }

    // configType 3001 or 3002 shows a fixed "set" marker. Any other type parses the task as
    // PanelDeviceJson and shows its name.
    private fun showTaskInfo(taskType: Int, task: String, taskView: TextViewPlus) {
        if (taskType == 3001 || taskType == 3002) {
            taskView.text = "已设置"
        } else {
            val deviceCmd = gson.fromJson(task, PanelDeviceJson::class.java)
            taskView.text = deviceCmd.name
        }
    }

    // The key is sent with index 0, and any current task1 is passed on so the scene screen can
    // start from it. The keyType and isLongClick arguments are not read.
    fun skipTaskConfig(keyType: KeyType, isLongClick: Boolean) {
        val intent = Intent(this, KeyPanelSceneActivity::class.java)
        intent.putExtra("key", PanelKeyBean(panel.id, panel.addr, 0))
        if (keyClickMap.containsKey(0)) {
            intent.putExtra("extra", keyClickMap[0]!!.task1)
        }
        startActivityForResult(intent, getKeyClickTask)
    }

    override fun addViewListener() {
        selectType1.setOnClickListener(listener)
        setTask1.setOnClickListener(listener)
        updateName.setOnClickListener(listener)
    }

    // The type chosen for key 0. Null means no type is chosen yet, which blocks opening the task
    // screen and allows the Location message to fill it in.
    private var setKeyType1: KeyType? = null

    private val listener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            // The nav icon id is looked up at click time because it is not a constant that can be
            // compared in a when branch.
            findViewById<ImageButton>(R.id.navIcon).id -> {
                startActivity(Intent(this, PanelSetActivity::class.java).putExtra("extra", panel))
            }

            R.id.navRight -> {
                // Saving needs at least one entry. An entry exists once the task screen has been
                // opened or the server list returned keys.
                if (keyClickMap.isEmpty()) {
                    toast("未配置感应任务")
                    return@OnClickListener
                }
                val list = ArrayList<PanelKeyConfig>()
                // Every saved key gets the same name, with a default name used when the field is
                // empty.
                val keyNameStr = if (TextUtils.isEmpty(keyName.text)) "感应器" else keyName.text.toString()
                for (k in keyClickMap.keys) {
                    val value = keyClickMap[k]!!
                    list.add(PanelKeyConfig(home.homeId, panel.id, k, keyNameStr, value.typeValue, value.typeName,value.configType, value.deviceJson,
                            value.deviceCmd, value.task1, value.task2, value.task1Cmd, value.task2Cmd))
                }
                val call = SPUtils.getInstance().getString("user_token")
                    ?.let { RetrofitUtils.debugApi.addPanelConfigs(it, list) }
                enqueueCall(call, "add")
            }

            updateName.id -> {
                val intent = Intent(this, InputEditActivity::class.java)
                intent.putExtra("extra", InputExtra("按键名称", "请输入按键名称", keyName.text.toString()))
                startActivityForResult(intent, getKeyName)
            }

            R.id.selectType1 -> {
                MenuListDialog<KeyType>(this)
                    .setMenuItems(keyTypeMap, object :
                        MenuListDialog.OnMenuItemClickedListener<KeyType> {
                        override fun menuItemClicked(value: KeyType, position: Int) {
                            // Picking the type that is already set does nothing, so its task is
                            // kept.
                            if (setKeyType1 == null || setKeyType1!!.typeValue != value.typeValue) {
                                keyType1.text = value.typeName
                                setKeyType1 = value
                                keyClickMap.remove(0)
                            }

                        }
                    }).show()
            }

            R.id.setTask1 -> {
                if (setKeyType1 != null) {
                    // The entry is created with empty strings before the task screen opens.
                    // onActivityResult relies on it and uses a non-null assertion on
                    // keyClickMap[0].
                    if (!keyClickMap.containsKey(0)) {
                        keyClickMap[0] = KeyConfigTask(setKeyType1!!.typeValue, setKeyType1!!.typeName, setKeyType1!!.configType, "", "", "", "", "", "", "")
                    }
                    skipTaskConfig(setKeyType1!!, false)
                } else {
                    toast("请选择按键类型")
                }
            }
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                //查询按键列表
                LogUtils.error(data.toString())
                // A TypeToken keeps the generic list type for Gson. A null result leaves the map
                // unchanged.
                val type = object : TypeToken<ArrayList<PanelKeyConfig>>() {}.type
                val result = gson.fromJson<ArrayList<PanelKeyConfig>>(data, type)
                result?.let {
                    for (key in result) {
                        val keyIndex = key.keyIndex
                        keyClickMap[keyIndex] = KeyConfigTask(
                            key.type,key.typeName, key.configType,
                            key.keyName, key.deviceJson, key.deviceCmd,
                            key.task1Json, key.task2Json, key.task1Cmd, key.task2Cmd
                        )
                        // This runs once per loaded entry, but always for index 0. It leaves the
                        // views showing key 0, or asks the device for the type if key 0 was not
                        // returned.
                        setChecked(0)
                    }
                }

            }

            "add" -> {
                toast(msg)
                // A non-null string in data is cached for this panel before the activity closes.
                val config = data?.asString
                if (config != null) {
                    saveSceneJson(config)
                }
                finish()
            }
        }
    }

    private fun saveSceneJson(json: String) {
        // unique() expects at most one row per panel id. An existing row is updated, and if there
        // is none a new row is created.
        var entity = panelJsonEntityDao.queryBuilder().where(PanelJsonEntityDao.Properties.PanelId.eq(panel.id)).unique()
        if (entity != null) {
            entity.jsonData = json
        } else {
            entity = PanelJsonEntity(panel.id, home.homeId, 0, json)
        }
        panelJsonEntityDao.saveInTx(entity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The result strings go onto key 0's entry. "[]" means an empty task list and
                // clears the view.
                getKeyClickTask -> {
                    data?.getStringExtra("result")?.let { jsonStr ->
                        keyClickMap[0]!!.task1 = jsonStr
                        task1.text = if ("[]" == jsonStr) "" else "已设置"
                    }
                    data?.getStringExtra("cmd")?.let { cmd ->
                        keyClickMap[0]!!.task1Cmd = cmd
                    }
                }

                // The new name is shown in both name views. It is read from keyName when the save
                // request is built.
                getKeyName -> {
                    data?.getStringExtra("result")?.let {
                        keyName.text = it
                        key1.text = it
                    }
                }
            }
        }
        // The super call runs after this handling, whatever the result code.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
