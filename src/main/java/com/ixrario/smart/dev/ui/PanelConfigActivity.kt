/*
 * Lets the user configure each key of one wall panel and push that configuration to the server.
 * setLayout inflates a key grid sized by panel.type, then fetches the saved key configs (tag
 * "list") into PanelConfigData and repaints the selected key. Picking a key, a type from
 * keyTypeMap and a task opens a sub-activity chosen by the type's configType, and onActivityResult
 * stores its result back into PanelConfigData. All keys share one index space: 0–7 for the first
 * eight keys, 8 for the sense key, 9 for the ninth key, and index + 16 for a key's long press.
 * Sending posts the current key's config and shows a loading dialog with a 45-second timer, ended
 * by a "panel-write" Back message or by timeout.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.elvarel.frame.ui.widget.TextViewPlus

/**
 * Selection state lives in keyIndex and selectKeyTypeMap, while panelConfigData holds the configs
 * that are edited, displayed and sent.
 */
class PanelConfigActivity : BaseActivity() {
    /**
     * Request codes for startActivityForResult. The "2" variants carry a 3002 key's second scene,
     * which is stored in task2 instead of task1. getSenseTask is for the sense key at index 8, and
     * getKeyName is for renaming.
     */
    private val getKeyClickTask = 1
    private val getKeyLongClickTask = 2
    private val getKeyClickTask2 = 3
    private val getKeyLongClickTask2 = 4
    private val getSenseTask = 5
    private val getKeyName = 6

    private lateinit var panel: KeyPanelItem
    private lateinit var home: HomeBean
    private val keyList = ArrayList<TextView>()
    /**
     * Up to nine key view ids, taken in order by initKeyList. View position 8 is the ninth key
     * even though its config index is 9.
     */
    private val keyRes = arrayOf(R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
    /**
     * Each entry holds typeValue, display name and configType. typeValue is matched against a
     * Location message's brand, and configType picks the task editor in skipTaskConfig. All
     * typeValues here are distinct, so a brand matches at most one entry.
     */
    private val keyTypeMap: ArrayList<KeyType> = arrayListOf(
        KeyType(0, "情景键", 3001),
        KeyType(2, "二键循环", 3002),
        KeyType(16, "乒乓键", 1001),
        KeyType(5, "开窗键", 2001),
        KeyType(6, "关窗键", 2001),
        KeyType(7, "开停键", 2001),
        KeyType(8, "关停键", 2001),
        KeyType(9, "调光键", 1002),
        KeyType(10, "门磁键", 3002),
        KeyType(11, "离家键", 3001),
        KeyType(17, "红外键(常闭)", 3001),
        KeyType(18, "睡眠键", 3002),
        KeyType(19, "报警键(常开)", 3001),
        KeyType(20, "紧急键", 3001),
        KeyType(21, "窗帘键", 2001),
        KeyType(22, "双色调亮度", 1003),
        KeyType(23, "双色调色温", 1004),
        KeyType(24, "RGBW调亮度", 1005)
    )
    private var panelConfigData = PanelConfigData()
    /**
     * Currently selected key: 0–7 for keys, 8 for the sense key, 9 for the ninth key. Long-press
     * data lives at keyIndex + 16.
     */
    private var keyIndex = 0
    /**
     * Chosen key type per index. It is filled from the server list, the type menu, setTask2, the
     * sense key and Location messages. getConfigTask2 copies it into the stored config and falls
     * back to the configType 3001 type when an index has no entry.
     */
    private var selectKeyTypeMap = HashMap<Int, KeyType>()


    /**
     * Created only when a config is sent. endCountTimer checks isInitialized because a Back
     * message can arrive before any send.
     */
    private lateinit var countTimer: CountDownTimer

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_config)
        setNavRight("保存", listener)
        setNavIcon(R.mipmap.ic_home_setting, listener)
        // Both the panel extra and the stored home_info are required; `!!` throws if either is
        // missing.
        this.panel = intent.getParcelableExtra<KeyPanelItem>("extra")!!
        this.deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        this.panelJsonEntityDao = DbManager.getDaoSession(this).panelJsonEntityDao
        setNavTitle(panel.panelName, true)
        this.home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        // If the panel type has no layout entry, keyList stays empty and the sense key keeps the
        // visibility the layout gives it.
        if (ConfigData.layoutMap.containsKey(panel.type)) {
            val viewContainer =
                LayoutInflater.from(this@PanelConfigActivity).inflate(
                    ConfigData.layoutMap[panel.type]!!, null, false
                )
            // The thousands part of panel.type is the key count. For a type of 4xxx, 4xxx / 1000 -
            // 1 = 3, so initKeyList binds keys 0..3.
            initKeyList(panel.type / 1000 - 1, viewContainer)
            findViewById<LinearLayout>(R.id.panelLayout).addView(viewContainer)
            findViewById<TextView>(R.id.senseKey).visibility =
                if (panel.supportSense) View.VISIBLE else View.GONE
        }
        // The list request is asynchronous. setChecked below first paints the key against an empty
        // PanelConfigData, and the "list" response paints it again.
        getPanelList()
        startKeepService()
        this.keyIndex = intent.getIntExtra("key", 0)
        // The restored key index must be below the key count (or 9 on a nine-key panel), or it
        // falls back to the first key.
        if (keyIndex >= panel.type / 1000 && !(panel.type / 1000 == 9 && keyIndex == 9)) keyIndex = 0
        setChecked(keyIndex)
        LogUtils.error(panel.id)
    }

    /**
     * Handles messages pushed to the activity: "Location" can fill a key's type from the device,
     * and "Back" ends a pending send.
     */
    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "Location" -> {
                val value = gson.fromJson(response, LocationValue::class.java)
                // Only status 99 for this panel's address is used.
                if (value.st == 99 && panel.addr == value.address) {
                    //定位按键类型 处理
                    if (value.brand != 0xff && !selectKeyTypeMap.containsKey(value.channel)) {
                        for (item in this.keyTypeMap) {
                            if (item.typeValue == value.brand) {
                                selectKeyTypeMap[value.channel] = item
                                // The label changes only if the reported channel is the key shown
                                // now.
                                if (keyIndex == value.channel) {
                                    this.findViewById<TextViewPlus>(R.id.keyType1).text =
                                        item.typeName
                                }
                            }
                        }
                    }
                }
            }
            "Back" -> {
                val value = gson.fromJson(response, BackValue::class.java)
                // Only the "panel-write" acknowledgement ends the loading started by
                // sendSingleKeyConfig. Code 0 counts as success.
                if (value.control == "panel-write") {
                    toast(if (value.code == 0) "下发成功" else "下发失败,${value.code}")
                    endCountTimer(value.code == 0)
                }
            }
        }
    }

    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var panelJsonEntityDao: PanelJsonEntityDao

    /**
     * Fetches this panel's saved key configs. The "list" branches of onApiResponseSuccess and
     * onApiResponseError handle the reply, and a missing user_token throws here.
     */
    private fun getPanelList() {
        val call =
            RetrofitUtils.debugApi.getPanelKeys(
                SPUtils.getInstance().getString("user_token")!!,
                panel.id
            )
        enqueueCall(call, "list")
    }

    /**
     * Shared click handler for the nav bar, key views and detail rows. It is attached in
     * setLayout, initKeyList and addViewListener.
     */
    private val listener = View.OnClickListener {
        when (it.id) {
            R.id.navIcon -> {
                startActivity(
                    Intent(
                        this@PanelConfigActivity,
                        PanelSetActivity::class.java
                    )
                        .putExtra("extra", panel)
                )
            }
            R.id.updateName -> {
                startActivityForResult(
                    Intent(this@PanelConfigActivity, InputEditActivity::class.java)
                        .putExtra(
                            "extra", InputExtra(
                                "按键名称",
                                "请输入按键名称",
                                this.findViewById<TextViewPlus>(R.id.keyName).text.toString()
                            )
                        ), getKeyName
                )
            }
            2131231330 -> {
                sendSingleKeyConfig()
            }
            R.id.key1 -> {
                setChecked(0)
            }
            R.id.key2 -> {
                setChecked(1)
            }
            R.id.key3 -> {
                setChecked(2)
            }
            R.id.key4 -> {
                setChecked(3)
            }
            R.id.key5 -> {
                setChecked(4)
            }
            R.id.key6 -> {
                setChecked(5)
            }
            R.id.key7 -> {
                setChecked(6)
            }
            R.id.key8 -> {
                setChecked(7)
            }
            // The ninth key uses index 9 because index 8 belongs to the sense key.
            R.id.key9 -> {
                setChecked(9)
            }
            R.id.sendConfig -> {
                sendSingleKeyConfig()
            }
            // Choosing a type only updates selectKeyTypeMap and the labels. The stored config
            // keeps its old type until a task result passes through getConfigTask2.
            R.id.selectType1 -> {
                MenuListDialog<KeyType>(this@PanelConfigActivity)
                    .setMenuItems(
                        this@PanelConfigActivity.keyTypeMap,
                        object : MenuListDialog.OnMenuItemClickedListener<KeyType> {
                            override fun menuItemClicked(value: KeyType, position: Int) {
                                this@PanelConfigActivity.findViewById<TextViewPlus>(R.id.keyType1).text =
                                    value.typeName
                                selectKeyTypeMap[keyIndex] = value
                                this@PanelConfigActivity.findViewById<TextViewPlus>(R.id.task1).text =
                                    panelConfigData.getConfigTaskDisplay(keyIndex)
                            }
                        }).show()
            }
            R.id.setTask1 -> {
                // The task editor depends on the type's configType, so a type must be picked
                // first.
                if (selectKeyTypeMap.containsKey(keyIndex)) {
                    selectKeyTypeMap[keyIndex]?.let { skipTaskConfig(it, false) }
                } else {
                    toast("请选择按键类型")
                }
            }
            R.id.setTask2 -> {
                // A long press is always a configType 3001 key stored at keyIndex + 16. For
                // example, the third key (index 2) uses index 18.
                selectKeyTypeMap[keyIndex + 16] = KeyType(0, "情景键", 3001)
                skipTaskConfig(KeyType(0, "情景键", 3001), true)
            }
            R.id.senseKey -> {
                // The sense key uses index 8 with a fixed 3001 type. If a monitor config exists,
                // its task1 is passed as the starting task.
                setChecked(8)
                selectKeyTypeMap[8] = KeyType(0, "情景键", 3001)
                val intent = Intent(this@PanelConfigActivity, KeyPanelSceneActivity::class.java)
                intent.putExtra(
                    "key", PanelKeyBean(
                        panel.id, panel.addr, 8
                    )
                )
                if (panelConfigData.isMonitorConfig()) {
                    val config = panelConfigData.getKeyConfig(8)
                    intent.putExtra("extra", config!!.task1)
                }
                startActivityForResult(intent, getSenseTask)
            }
        }
    }

    /**
     * Binds keys 0..num inclusive to keyRes in order, so num must be at most 8. A key's list
     * position equals its view position.
     */
    private fun initKeyList(num: Int, viewContainer: View) {
        for (i in 0..num) {
            keyList.add(viewContainer.findViewById(keyRes[i]))
            keyList[i].setOnClickListener(listener)
        }
    }

    /**
     * Copies names and saved types from PanelConfigData into the key views and selectKeyTypeMap,
     * so setTask1 works without choosing the type again. View position 8 reads config index 9. The
     * sense key and long-press indices are not touched here.
     */
    private fun refreshKeyName() {
        keyList.forEachIndexed { index, view ->
            if (index == 8) {
                view.text = panelConfigData.getKeyName(9)
                panelConfigData.getKeyConfig(9)?.let {
                    selectKeyTypeMap[9] = KeyType(it.typeValue, it.typeName, it.configType)
                }
            } else {
                view.text = panelConfigData.getKeyName(index)
                panelConfigData.getKeyConfig(index)?.let {
                    selectKeyTypeMap[index] = KeyType(it.typeValue, it.typeName, it.configType)
                }
            }
        }
    }

    /**
     * Selects key num and repaints: the selected key is red, configured keys green, the rest grey.
     * It then fills the detail rows for num and for its long press at num + 16.
     */
    fun setChecked(num: Int) {
        this.keyIndex = num
        for (index in keyList.indices) {
            if (num == index) {
                keyList[index].setTextColor(Color.RED)
            } else {
                keyList[index].setTextColor(
                    if (panelConfigData.isKeyConfigDone(index)
                    ) Color.GREEN else Color.parseColor("#757575")
                )
            }
        }
        // On a nine-key panel the loop above coloured position 8 by index 8, so this block must
        // run after it to recolour that view by index 9. With num 9, the loop leaves position 8
        // grey or green and this block turns it red. With num 8, the loop turned it red and this
        // block restores it.
        if (keyList.size == 9) {
            if (num == 9) {
                keyList[8].setTextColor(Color.RED)
            } else {
                keyList[8].setTextColor(
                    if (panelConfigData.isKeyConfigDone(9)
                    ) Color.GREEN else Color.parseColor("#757575")
                )
            }
        }
        // The sense key is not in keyList, so its colour is set here from index 8 and
        // isMonitorConfig.
        if (num == 8) {
            findViewById<TextView>(R.id.senseKey).setTextColor(Color.RED)
        } else {
            findViewById<TextView>(R.id.senseKey)
                .setTextColor(
                    if (panelConfigData.isMonitorConfig()
                    ) Color.GREEN else Color.parseColor("#757575")
                )
        }
        this.findViewById<TextViewPlus>(R.id.keyName).text = panelConfigData.getKeyName(num)
        // An unconfigured key gets blank labels and a device query for its type. A later Location
        // message for this channel can then fill keyType1.
        if (panelConfigData.isKeyConfig(num)) {
            panelConfigData.getKeyConfig(num)?.let {
                this.findViewById<TextViewPlus>(R.id.keyType1).text =
                    it.typeName
                this.findViewById<TextViewPlus>(R.id.task1).text =
                    panelConfigData.getConfigTaskDisplay(it)
            }
        } else {
            searchKeyType(num)
            this.findViewById<TextViewPlus>(R.id.task1).text = ""
            this.findViewById<TextViewPlus>(R.id.keyType1).text = ""

        }
        // A long press with no config still shows the 3001 type name, since setTask2 always uses
        // that type.
        if (panelConfigData.isKeyConfig(num + 16)) {
            panelConfigData.getKeyConfig(num + 16)?.let {
                this.findViewById<TextViewPlus>(R.id.keyType2).text =
                    it.typeName
                this.findViewById<TextViewPlus>(R.id.task2).text =
                    panelConfigData.getConfigTaskDisplay(it)
            }
        } else {
            this.findViewById<TextViewPlus>(R.id.keyType2).text = "情景键"
            this.findViewById<TextViewPlus>(R.id.task2).text = ""
        }
    }

    /**
     * Sends a "panel-type" host command that packs address and key as addr * 256 + num, so addr 3
     * with key index 2 gives 770. The sense key is skipped. The "type" API reply is only logged,
     * and selectKeyTypeMap is filled from "Location" messages instead.
     */
    private fun searchKeyType(num: Int) {
        if (num == 8) return
        val call = SPUtils.getInstance().getString("user_token")?.let {
            return@let RetrofitUtils.debugApi.uploadHostCmd(
                it,
                HostCmd(
                    projectCode = "SH-COMPANY",
                    deviceSn = home.deviceSn,
                    cmd = hashMapOf("panel-type" to "${panel.addr * 256 + num}")
                )
            )
        }
        enqueueCall(call, "type")
    }


    /**
     * Posts only the selected key's configs, as PanelConfigData builds them for this home and
     * panel. When that list is empty, nothing is sent and no timer starts. A successful "add"
     * reply is saved through savePanelJson, and the loading dialog closes on the Back message or
     * the timer.
     */
    internal fun sendSingleKeyConfig() {
        val list =
            panelConfigData.getPanelKeyConfig(home.homeId, panel.id, keyIndex)
        if (list.isEmpty()) {
            toast("未配置按键任务")
            return
        }

        val call = SPUtils.getInstance().getString("user_token")?.let {
            return@let RetrofitUtils.debugApi.addPanelKeyConfigs(
                it, list
            )
        }
        enqueueCall(call, "add")
        startCountTimer()
    }

    /**
     * Opens the task editor for the selected key's short press, or its long press when isLong is
     * true, based on configType. The request code tells onActivityResult which index and field
     * receive the result.
     */
    internal fun skipTaskConfig(keyType: KeyType, isLong: Boolean) {
        // Existing config for the short or long index, passed to the editors that take a starting
        // value.
        val keyConfig =
            panelConfigData.getKeyConfig(if (isLong) keyIndex + 16 else keyIndex)
        when (keyType.configType) {
            1001 -> {
                val intent =
                    Intent(this@PanelConfigActivity, PanelDevicePickActivity::class.java)
                intent.putExtra("extra", keyType.configType)
                startActivityForResult(
                    intent,
                    if (isLong) getKeyLongClickTask else getKeyClickTask
                )
            }
            1002 -> {
                val intent =
                    Intent(this@PanelConfigActivity, PanelDeviceL2Activity::class.java)
                intent.putExtra("extra", keyType.configType)
                intent.putExtra(
                    "config",
                    keyConfig?.deviceJson ?: ""
                )
                startActivityForResult(
                    intent,
                    if (isLong) getKeyLongClickTask else getKeyClickTask
                )
            }
            3001 -> {
                val intent =
                    Intent(this@PanelConfigActivity, KeyPanelSceneActivity::class.java)
                intent.putExtra("extra", keyConfig?.task1 ?: "")
                intent.putExtra(
                    "key", PanelKeyBean(
                        panel.id, panel.addr, if (isLong) keyIndex + 16 else keyIndex
                    )
                )
                startActivityForResult(
                    intent,
                    if (isLong) getKeyLongClickTask else getKeyClickTask
                )
            }
            // A 3002 key holds two scenes: menu position 0 edits task1 and position 1 edits task2,
            // each with its own request code. Menu labels depend on typeValue, and 10 and 18 have
            // their own pairs.
            3002 -> {
                val list: ArrayList<String> = when (keyType.typeValue) {
                    10 -> arrayListOf("开门情景(有人)", "关门情景(无人)")
                    18 -> arrayListOf("睡眠情景", "起夜情景")
                    else -> arrayListOf("一键设置", "二键设置")
                }
                MenuListDialog<String>(this@PanelConfigActivity)
                    .setMenuItems(
                        list,
                        object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                val intent =
                                    Intent(
                                        this@PanelConfigActivity,
                                        KeyPanelSceneActivity::class.java
                                    )
                                intent.putExtra(
                                    "key", PanelKeyBean(
                                        panel.id,
                                        panel.addr,
                                        if (isLong) keyIndex + 16 else keyIndex
                                    )
                                )

                                val task =
                                    if (keyConfig != null) {
                                        if (position == 0) keyConfig.task1!! else keyConfig.task2!!
                                    } else {
                                        ""
                                    }
                                intent.putExtra("extra", task)
                                startActivityForResult(
                                    intent,
                                    if (isLong) {
                                        if (position == 0) getKeyLongClickTask else getKeyLongClickTask2
                                    } else {
                                        if (position == 0) getKeyClickTask else getKeyClickTask2
                                    }
                                )
                            }
                        }).show()
            }
            else -> {
                // Any other configType, such as 2001 or 1003–1005, picks a device whose id comes
                // back as a Long, read in updateKeyConfigTask.
                val intent =
                    Intent(this@PanelConfigActivity, PanelDeviceActivity::class.java)
                intent.putExtra("extra", keyType.configType)
                startActivityForResult(
                    intent,
                    if (isLong) getKeyLongClickTask else getKeyClickTask
                )
            }
        }
    }

    /**
     * Attaches the shared listener to the detail rows, sense key and send button; key views get it
     * in initKeyList.
     */
    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.selectType1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.setTask1).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.setTask2).setOnClickListener(listener)
        findViewById<TextView>(R.id.senseKey).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)
        findViewById<Button>(R.id.sendConfig).setOnClickListener(listener)
    }


    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                val listType =
                    object : TypeToken<ArrayList<PanelKeyConfig>>() {}.type
                // If the list is null, PanelConfigData stays as it was, but setChecked still
                // repaints.
                val value = gson.fromJson<ArrayList<PanelKeyConfig>>(data, listType)
                value?.let {
                    panelConfigData.initConfigData(value)
                    refreshKeyName()
                }
                setChecked(keyIndex)
            }
            "add" -> {
                // The "add" reply data is read as a JSON string and stored locally for this panel.
                data?.asString?.let {
                    savePanelJson(it)
                }
            }
            "type" -> {
                LogUtils.error(mTAG, "$tag - $msg")
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // The selected key is still painted when loading fails, using whatever
                // PanelConfigData holds.
                setChecked(keyIndex)
            }
        }
    }

    /**
     * Shows a loading dialog and starts a timer of 45 000 ms that ticks every 1 000 ms with no
     * per-tick work. When it finishes, it reports a timeout and closes the dialog.
     */
    private fun startCountTimer() {
        showLoading(false, "配置下发中")
        countTimer = object : CountDownTimer(45 * 1000, 1000) {
            override fun onFinish() {
                toast("下发超时")
                endCountTimer(false)
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        countTimer.start()
    }

    /**
     * Cancels the timer if one was ever created and closes the loading dialog.
     */
    private fun endCountTimer(isSuccess: Boolean) {
        if (this::countTimer.isInitialized) {
            this.countTimer.cancel()
        }
        dismissLoading()
    }


    /**
     * Only RESULT_OK results are stored. Each goes under the keyIndex that is current when the
     * result arrives, and super is called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                getKeyName -> {
                    data?.getStringExtra("result")?.let { result ->
                        panelConfigData.updateKeyName(keyIndex, result)
                        this.findViewById<TextViewPlus>(R.id.keyName).text = result
                        // The ninth key's view sits at position 8. The sense key (index 8) has no
                        // view in keyList, so only the name label changes.
                        if (keyIndex == 9) {
                            keyList[8].text = result
                        } else if (keyIndex != 8) {
                            keyList[keyIndex].text = result
                        }
                    }
                }
                getKeyClickTask -> {
                    //保存任务
                    updateKeyConfigTask(keyIndex, data)
                }
                getKeyLongClickTask -> {
                    updateKeyConfigTask(keyIndex + 16, data)
                }
                // A short press's second scene goes to task2, yet it is shown in the task1 row,
                // since the task2 row belongs to the long press.
                getKeyClickTask2 -> {
                    val keyConfig = getConfigTask2(keyIndex)
                    data?.getStringExtra("result")?.let {
                        keyConfig.task2 = it
                        this.findViewById<TextViewPlus>(R.id.task1).text =
                            if ("[]" == it) "" else "已设置"
                    }
                    data?.getStringExtra("cmd")?.let { keyConfig.task2Cmd = it }
                    panelConfigData.setKeyConfig(keyIndex, keyConfig)
                }
                getKeyLongClickTask2 -> {
                    val keyConfig = getConfigTask2(keyIndex + 16)
                    data?.getStringExtra("result")?.let {
                        keyConfig.task2 = it
                        this.findViewById<TextViewPlus>(R.id.task2).text =
                            if ("[]" == it) "" else "已设置"
                    }
                    data?.getStringExtra("cmd")?.let { keyConfig.task2Cmd = it }
                    panelConfigData.setKeyConfig(keyIndex + 16, keyConfig)
                }
                // The sense key's scene is kept as task1 of index 8.
                getSenseTask -> {
                    val keyConfig = getConfigTask2(8)
                    data?.getStringExtra("result")?.let { keyConfig.task1 = it }
                    data?.getStringExtra("cmd")?.let { keyConfig.task1Cmd = it }
                    panelConfigData.setKeyConfig(8, keyConfig)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Returns the stored config for index, or a new one with the key's name and empty task and
     * device fields. Either way, its type fields are set from selectKeyTypeMap, defaulting to the
     * configType 3001 type. Callers pass the result to setKeyConfig.
     */
    private fun getConfigTask2(index: Int): KeyConfigTask {
        val keyConfig = panelConfigData.getKeyConfig(index)
        val keyType = selectKeyTypeMap[index] ?: KeyType(0, "情景键", 3001)

        return if (keyConfig == null) {
            KeyConfigTask(
                keyType.typeValue,
                keyType.typeName,
                keyType.configType,
                panelConfigData.getKeyName(index),
                "",
                "",
                "",
                "",
                "",
                ""
            )
        } else {
            keyConfig.typeValue = keyType.typeValue
            keyConfig.typeName = keyType.typeName
            keyConfig.configType = keyType.configType
            keyConfig
        }
    }

    /**
     * Stores an editor result according to the key's configType. Scene types (3001, 3002) take
     * "result" as task1 and "cmd" as task1Cmd. Type 1002 takes a device JSON as both deviceJson
     * and deviceCmd and shows its name. Other types take a device id and build the JSON from the
     * local device table. Indices below 16 update the task1 row and higher ones the task2 row, and
     * a result of "[]" shows blank.
     */
    private fun updateKeyConfigTask(index: Int, data: Intent?) {
        val keyConfig = getConfigTask2(index)
        when (keyConfig.configType) {
            3001, 3002 -> {
                data?.getStringExtra("result")?.let { result ->
                    keyConfig.task1 = result
                    if (index < 16) {
                        this.findViewById<TextViewPlus>(R.id.task1).text =
                            if ("[]" == result) "" else "已设置"
                    } else {
                        this.findViewById<TextViewPlus>(R.id.task2).text =
                            if ("[]" == result) "" else "已设置"
                    }
                }
                data?.getStringExtra("cmd")?.let { keyConfig.task1Cmd = it }
            }
            1002 -> {
                data?.getStringExtra("result")?.let { result ->
                    keyConfig.deviceJson = result
                    keyConfig.deviceCmd = result
                    val value = gson.fromJson<PanelDeviceJson>(result, PanelDeviceJson::class.java)
                    if (index < 16) {
                        this.findViewById<TextViewPlus>(R.id.task1).text =
                            value.name
                    } else {
                        this.findViewById<TextViewPlus>(R.id.task2).text =
                            value.name
                    }
                }

            }
            else -> {
                // The device picker returns a Long extra; it reads as 0 when the extra is absent.
                val deviceId = data?.getLongExtra("result", 0L)
                val deviceEntity = deviceEntityDao.load(deviceId)
                val deviceData = PanelDeviceJson(
                    deviceId = deviceEntity.deviceId, st = deviceEntity.st,
                    si = deviceEntity.si,
                    brand = deviceEntity.brand,
                    addr = deviceEntity.addr,
                    channel = deviceEntity.channel, name = deviceEntity.name, cmd = intArrayOf()
                )
                // deviceJson and deviceCmd are serialised from objects with the same fields and an
                // empty cmd array.
                keyConfig.deviceJson = gson.toJson(deviceData)
                keyConfig.deviceCmd =
                    gson.toJson(
                        PanelDeviceJson(
                            deviceId = deviceEntity.deviceId, st = deviceEntity.st,
                            si = deviceEntity.si,
                            brand = deviceEntity.brand,
                            addr = deviceEntity.addr,
                            channel = deviceEntity.channel, name = deviceEntity.name,
                            cmd = intArrayOf()
                        )
                    )
                this.findViewById<TextViewPlus>(R.id.task1).text = deviceEntity.name
            }
        }
        // The config is written back even when the result carried no extras, so the type fields
        // from getConfigTask2 are still saved.
        panelConfigData.setKeyConfig(index, keyConfig)
    }

    /**
     * Upserts the local JSON for this panel: it updates the row whose PanelId matches, or creates
     * one with the home id. saveInTx writes it in a transaction, and unique() expects at most one
     * row per panel.
     */
    private fun savePanelJson(json: String) {
        var panelEntity =
            panelJsonEntityDao.queryBuilder()
                .where(PanelJsonEntityDao.Properties.PanelId.eq(panel.id))
                .unique()
        if (panelEntity != null) {
            panelEntity.jsonData = json
        } else {
            panelEntity =
                PanelJsonEntity(
                    panel.id,
                    home.homeId,
                    0,
                    json
                )
        }
        panelJsonEntityDao.saveInTx(panelEntity)
    }
}
