/*
 * Drives the screen for configuring the keys of one key panel. Each key has a short-press slot at
 * its own index and a long-press slot at that index plus 16, and the panel's sense or monitor task
 * sits in slot 8; all slots are kept in panelConfigData. setLayout inflates the panel layout, and
 * the "list" request loads the saved configuration, after which setChecked fills the detail rows
 * for the selected key. Type and task editors are opened with startActivityForResult, and
 * onActivityResult writes their results back into the matching slot. Saving sends the collected
 * key tasks with the "add" call and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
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
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class PanelConfig2Activity : BaseActivity() {


    /**
     * Panel being configured, read from the "extra" Parcelable in setLayout; its id, addr, type
     * and supportSense drive every request and layout choice.
     */
    lateinit var panel: KeyPanelItem

    /**
     * Zero-based index of the selected key. The long-press slot of the same key is keyIndex + 16,
     * so key index 2 uses slot 18.
     */
    var keyIndex = 0

    /**
     * Home read from SPUtils "home_info"; its homeId goes into the saved config list and its
     * deviceSn addresses the host command in searchKeyType.
     */
    lateinit var home: HomeBean

    /**
     * Request codes for the editors started from this screen. The "2" variants carry the second
     * task of a two-choice (3002) key; getSenseTask carries slot 8, and getKeyName carries a
     * renamed key.
     */
    private val getKeyClickTask = 0x01
    private val getKeyLongClickTask = 0x02
    private val getKeyClickTask2 = 0x03
    private val getKeyLongClickTask2 = 0x04
    val getSenseTask = 0x05
    val getKeyName = 0x06

    /**
     * Key label views, in index order, from the inflated panel layout; it is filled only by
     * initKeyList and stays empty when the panel type has no layout.
     */
    private val keyList = ArrayList<TextView>()
    /**
     * Candidate key view ids in index order; initKeyList takes as many of them as the panel type
     * calls for, from the front.
     */
    private val keyRes = arrayOf(R.id.key1
            , R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)

    /**
     * Used in updateKeyConfigTask to load the chosen device by its id.
     */
    private lateinit var deviceEntityDao: DeviceEntityDao

    /**
     * Builds the screen once: reads the panel and home, adds the key views when a layout exists
     * for the panel type, and then starts loading the saved configuration.
     */
    override fun setLayout(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_panel_config2)

        setNavRight("保存", listener)
        setNavIcon(R.mipmap.ic_home_setting, listener)

        panel = intent.getParcelableExtra("extra")!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        setNavTitle(panel.panelName, true)

        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        // When ConfigData.layoutMap has no entry for this panel type, no key views or listeners
        // are added, and refreshKeyName and setChecked only update the detail rows.
        ConfigData.layoutMap.contains(panel.type).let {

            if (it) {


                val panelView = LayoutInflater.from(this).inflate(ConfigData.layoutMap[panel.type]!!, null, false)

                // The thousands digit of the type, minus one, is the last key index. A type from
                // 3000 to 3999 gives 2, so keys 0, 1 and 2 are built.
                initKeyList(panel.type / 1000 - 1, panelView)
                findViewById<LinearLayout>(R.id.panelLayout).addView(panelView)

                // The sense row is shown only for panels that report supportSense.
                this.findViewById<LinearLayout>(R.id.senseView).visibility = if (!panel.supportSense) View.GONE else View.VISIBLE

            }

        }


        // setChecked runs only after this request succeeds or fails, so the detail rows stay empty
        // until the server answers.
        getPanelList()

        startKeepService()
    }

    /**
     * Applies the key type the host reports for a key. This is the answer to the "panel-type"
     * command sent by searchKeyType.
     */
    override fun serviceResponse(type: String, response: String) {

        if ("Location" == type) {

            val value = gson.fromJson(response, LocationValue::class.java)


            // Only messages with st 99 for this panel's address and for the key selected right now
            // are used; replies for a key the user has since left are ignored.
            if (value.st == 99 && panel.addr == value.address && this.keyIndex == value.channel) {

                // The typeValues in keyTypeMap are all distinct, so at most one entry matches the
                // reported brand.
                keyTypeMap.forEach {

                    // The reported type is applied only while the key has no type yet, so a type
                    // the user already picked is not overwritten.
                    if (it.typeValue == value.brand && !this.panelConfigData.isKeyConfig(keyIndex)) {


                        findViewById<TextViewPlus>(R.id.keyType1).setText(it.typeName)
                        this.panelConfigData.updateKeyIndexType(this.keyIndex, it)

                    }

                }

            }

        }

    }


    /**
     * Requests the saved key configs of this panel; the result arrives under the tag "list" in
     * onApiResponseSuccess or onApiResponseError.
     */
    private fun getPanelList() {

        enqueueCall(RetrofitUtils.debugApi.getPanelKeys(SPUtils.getInstance().getString("user_token")!!, panel.id), "list")

    }


    /**
     * One click handler for the nav buttons, the key views and the detail rows, which tells them
     * apart by view id.
     */
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {

            when {

                v.id == this@PanelConfig2Activity.findViewById<ImageButton>(R.id.navIcon).id -> startActivity(Intent(this@PanelConfig2Activity, PanelSetActivity::class.java).putExtra("extra", this@PanelConfig2Activity.panel))

                v.id == this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.updateName).id -> {

                    val intent = Intent(this@PanelConfig2Activity, InputEditActivity::class.java)

                    val oldName = this@PanelConfig2Activity.findViewById<TextViewPlus>(R.id.keyName).text.toString()

                    intent.putExtra("extra", InputExtra("按键名称", "请输入按键名称", oldName))
                    startActivityForResult(intent, getKeyName)
                }


                // Save builds the request list from every configured slot; with nothing configured
                // it only shows a toast and sends no request.
                v.id == R.id.navRight -> {

                    val keyTaskList = this@PanelConfig2Activity.panelConfigData.getPanelKeyConfigList(this@PanelConfig2Activity.home.homeId, this@PanelConfig2Activity.panel.id)

                    if (keyTaskList.isEmpty()) {

                        toast("未配置按键任务")

                        return
                    }

                    enqueueCall(SPUtils.getInstance().getString("user_token")?.let {
                        RetrofitUtils.debugApi.addPanelConfigs(it, keyTaskList)
                    }, "add")


                }

                // Key views key1 to key8 select indices 0 to 7.
                v.id == R.id.key1 -> this@PanelConfig2Activity.setChecked(0)
                v.id == R.id.key2 -> setChecked(1)
                v.id == R.id.key3 -> setChecked(2)
                v.id == R.id.key4 -> setChecked(3)
                v.id == R.id.key5 -> setChecked(4)
                v.id == R.id.key6 -> setChecked(5)
                v.id == R.id.key7 -> setChecked(6)
                v.id == R.id.key8 -> setChecked(7)

                // Picking a type here sets the short-press slot of the selected key and refreshes
                // its task text from the slot's new state.
                v.id == R.id.selectType1 -> {

                    MenuListDialog<KeyType>(this@PanelConfig2Activity)
                            .setMenuItems(this@PanelConfig2Activity.keyTypeMap, object : MenuListDialog.OnMenuItemClickedListener<KeyType> {
                                override fun menuItemClicked(value: KeyType, position: Int) {

                                    this@PanelConfig2Activity.findViewById<TextViewPlus>(R.id.keyType1).setText(value.typeName)
                                    this@PanelConfig2Activity.panelConfigData.updateKeyIndexType(this@PanelConfig2Activity.keyIndex, value)
                                    this@PanelConfig2Activity.findViewById<TextViewPlus>(R.id.task1).setText(this@PanelConfig2Activity.panelConfigData.getConfigTaskDisplay(this@PanelConfig2Activity.keyIndex))

                                }

                            })
                            .show()


                }
                // Same as the short-press picker, but it writes the long-press slot, keyIndex +
                // 16.
                v.id == R.id.selectType2 -> {

                    MenuListDialog<KeyType>(this@PanelConfig2Activity)
                            .setMenuItems(this@PanelConfig2Activity.keyTypeMap, object : MenuListDialog.OnMenuItemClickedListener<KeyType> {
                                override fun menuItemClicked(value: KeyType, position: Int) {

                                    this@PanelConfig2Activity.findViewById<TextViewPlus>(R.id.keyType2).setText(value.typeName)
                                    this@PanelConfig2Activity.panelConfigData.updateKeyIndexType(this@PanelConfig2Activity.keyIndex + 16, value)
                                    this@PanelConfig2Activity.findViewById<TextViewPlus>(R.id.task2).setText(this@PanelConfig2Activity.panelConfigData.getConfigTaskDisplay(this@PanelConfig2Activity.keyIndex + 16))
                                }

                            })
                            .show()

                }

                // A short-press task can be edited only after a type has been chosen, because
                // skipTaskConfig picks its editor from the slot's configType.
                v.id == R.id.setTask1 -> {

                    if (this@PanelConfig2Activity.panelConfigData.isKeyConfig(this@PanelConfig2Activity.keyIndex)) {

                        this@PanelConfig2Activity.panelConfigData.getKeyConfig(this@PanelConfig2Activity.keyIndex)?.let {
                            this@PanelConfig2Activity.skipTaskConfig(it, false)
                        }


                    } else {

                        this@PanelConfig2Activity.toast("请选择按键类型")

                    }


                }
                // Unlike the short-press row, an unset long-press slot is given the scene-key type
                // (3001) here, so skipTaskConfig always opens the scene editor for it.
                v.id == R.id.setTask2 -> {

                    if (!this@PanelConfig2Activity.panelConfigData.isKeyConfig(this@PanelConfig2Activity.keyIndex + 16)) {

                        this@PanelConfig2Activity.panelConfigData.updateKeyIndexType(this@PanelConfig2Activity.keyIndex + 16, KeyType(0, "情景键", 3001))

                    }

                    this@PanelConfig2Activity.panelConfigData.getKeyConfig(this@PanelConfig2Activity.keyIndex + 16)?.let {
                        this@PanelConfig2Activity.skipTaskConfig(it, true)
                    }


                }
                v.id == R.id.selectSense -> {

                    val intent = Intent(this@PanelConfig2Activity, KeyPanelSceneActivity::class.java)

                    // Slot 8 identifies the sense task to the scene editor.
                    intent.putExtra("key", PanelKeyBean(this@PanelConfig2Activity.panel.id, this@PanelConfig2Activity.panel.addr, 8))

                    // An existing sense config passes its current task1 for editing. Otherwise
                    // slot 8 is first created as a scene key, so onActivityResult finds a config
                    // to store the result in.
                    if (this@PanelConfig2Activity.panelConfigData.isMonitorConfig()) {

                        // Relies on isMonitorConfig being true only when slot 8 holds a config.
                        val senseConfig = this@PanelConfig2Activity.panelConfigData.getKeyConfig(8)!!

                        intent.putExtra("extra", senseConfig.task1)

                    } else {

                        this@PanelConfig2Activity.panelConfigData.updateKeyIndexType(8, KeyType(0, "情景键", 3001))

                    }

                    startActivityForResult(intent, getSenseTask)

                }
            }

        }
    }

    /**
     * keyNum is inclusive, so keyNum + 1 views are collected. Each view is added before it is read
     * back by index, which keeps keyList positions equal to key indices.
     */
    private fun initKeyList(keyNum: Int, panelView: View) {

        for (i in 0..keyNum) {


            keyList.add(panelView.findViewById(this.keyRes[i]))

            keyList[i].setOnClickListener(this.listener)
        }

    }

    /**
     * Labels each key view with its stored name; called after the saved configs are loaded.
     */
    private fun refreshKeyName() {

        keyList.forEachIndexed { index, textView ->

            textView.text = this.panelConfigData.getKeyName(index)

        }


    }

    /**
     * Makes index the selected key and refreshes both detail rows. The selected key is red, keys
     * whose configuration is complete are green, and the rest are gray.
     */
    fun setChecked(index: Int) {

        this.keyIndex = index

        keyList.forEachIndexed { listIndex, textView ->

            if (index == listIndex)

                textView.setTextColor(Color.RED)
            else {

                textView.setTextColor(if (this.panelConfigData.isKeyConfigDone(listIndex)) Color.GREEN else Color.parseColor("#757575"))

            }

        }

        findViewById<TextViewPlus>(R.id.keyName).text = this.panelConfigData.getKeyName(index)

        // The sense row shows "已设置" whenever slot 8 is configured, whichever key is selected.
        findViewById<TextViewPlus>(R.id.senseTask).setText(if (this.panelConfigData.isMonitorConfig()) "已设置" else "")

        // A configured short-press slot shows its type and task. Otherwise the rows are cleared
        // and the host is asked for the key's type, which serviceResponse may fill in later.
        if (this.panelConfigData.isKeyConfig(index)) {

            this.panelConfigData.getKeyConfig(index)?.let {

                findViewById<TextViewPlus>(R.id.keyType1).setText(it.typeName)
                findViewById<TextViewPlus>(R.id.task1).setText(this.panelConfigData.getConfigTaskDisplay(it))


            }
        } else {

            searchKeyType(index)

            findViewById<TextViewPlus>(R.id.task1).setText("")
            findViewById<TextViewPlus>(R.id.keyType1).setText("")
        }


        // An unset long-press slot shows the scene-key name, matching the type that setTask2
        // assigns on first use.
        if (this.panelConfigData.isKeyConfig(index + 16)) {

            this.panelConfigData.getKeyConfig(index + 16)?.let {

                findViewById<TextViewPlus>(R.id.keyType2).setText(it.typeName)
                findViewById<TextViewPlus>(R.id.task2).setText(this.panelConfigData.getConfigTaskDisplay(it))

            }

        } else {

            findViewById<TextViewPlus>(R.id.keyType2).setText("情景键")
            findViewById<TextViewPlus>(R.id.task2).setText("")

        }


    }

    /**
     * Asks the host, through the home's deviceSn, for the type of one key. The "panel-type" value
     * packs the panel address and key index as addr * 256 + i, so address 5 and index 2 give 1282.
     */
    private fun searchKeyType(i: Int) {

        enqueueCall(SPUtils.getInstance().getString("user_token")?.let {
            RetrofitUtils.debugApi.uploadHostCmd(it, HostCmd("SH-COMPANY", home.deviceSn, hashMapOf("panel-type" to (panel.addr * 256 + i).toString()
            )))

        }, "type")


    }

    /**
     * Opens the task editor that matches the slot's configType. isLongClick selects the long-press
     * request codes and the slot index keyIndex + 16, so onActivityResult writes the result to the
     * right slot.
     */
    fun skipTaskConfig(config: KeyConfigTask, isLongClick: Boolean) {

        when (config.configType) {

            // Type 1002 edits a device with its current deviceJson in PanelDeviceL2Activity.
            1002 -> {

                val intent = Intent(this, PanelDeviceL2Activity::class.java)

                intent.putExtra("extra", config.configType)
                intent.putExtra("config", config.deviceJson)


                startActivityForResult(intent, if (isLongClick) getKeyLongClickTask else getKeyClickTask)

            }

            // Scene keys edit task1 in KeyPanelSceneActivity, which is told the panel and the slot
            // index.
            3001 -> {

                val intent = Intent(this, KeyPanelSceneActivity::class.java)

                intent.putExtra("extra", config.task1)
                intent.putExtra("key", PanelKeyBean(panel.id, panel.addr, if (isLongClick) keyIndex + 16 else keyIndex))

                startActivityForResult(intent, if (isLongClick) getKeyLongClickTask else getKeyClickTask)

            }

            // Two-task keys let the user choose which task to edit. Only the menu labels depend on
            // typeValue: 10 and 18 have their own pairs.
            3002 -> {

                val choseStr = when (config.typeValue) {

                    10 -> arrayListOf("开门情景(有人)", "关门情景(无人)")
                    18 -> arrayListOf("睡眠情景", "起夜情景")
                    else -> arrayListOf("一键设置", "二键设置")
                }

                MenuListDialog<String>(this)
                        .setMenuItems(choseStr, object : MenuListDialog.OnMenuItemClickedListener<String> {

                            override fun menuItemClicked(value: String, position: Int) {

                                val intent = Intent(this@PanelConfig2Activity, KeyPanelSceneActivity::class.java)

                                intent.putExtra("key", PanelKeyBean(panel.id, panel.addr, if (isLongClick) keyIndex + 16 else keyIndex))

                                // Position 0 edits task1 and returns with the plain request code;
                                // position 1 edits task2 and returns with the "2" code, which
                                // onActivityResult stores in task2.
                                intent.putExtra("extra", if (position == 0) config.task1 else config.task2)

                                startActivityForResult(intent, if (isLongClick) {
                                    if (position == 0) getKeyLongClickTask else getKeyLongClickTask2
                                } else {
                                    if (position == 0) getKeyClickTask else getKeyClickTask2
                                })

                            }

                        })
                        .show()


            }


            else -> {

                // Every other config type picks a device in PanelDeviceActivity;
                // updateKeyConfigTask reads the returned device id.
                val intent = Intent(this, PanelDeviceActivity::class.java)

                intent.putExtra("extra", config.configType)
                startActivityForResult(intent, if (isLongClick) getKeyLongClickTask else getKeyClickTask)
            }


        }


    }


    /**
     * Attaches the shared listener to the detail rows; the key views get it in initKeyList, and
     * the nav buttons get it in setLayout.
     */
    override fun addViewListener() {

        this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.selectType1).setOnClickListener(this@PanelConfig2Activity.listener)
        this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.setTask1).setOnClickListener(this@PanelConfig2Activity.listener)
        this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.setTask2).setOnClickListener(this@PanelConfig2Activity.listener)
        this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.selectSense).setOnClickListener(this@PanelConfig2Activity.listener)
        this@PanelConfig2Activity.findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(this@PanelConfig2Activity.listener)
    }


    /**
     * Holds every slot's type, name and tasks for this panel: keys at 0 and up, long presses at 16
     * and up, and sense at 8.
     */
    var panelConfigData = PanelConfigData()

    /**
     * "add" means the save succeeded, so the screen closes. "list" loads the saved slots and then
     * selects the current key. "type" only logs, because the key type itself comes back through
     * serviceResponse.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {

        when (tag) {
            "add" -> {
                toast(msg)
                finish()


            }
            "list" -> {

                // The list is parsed through a TypeToken so Gson keeps the PanelKeyConfig element
                // type; if parsing gives null, the current key is still selected with empty data.
                val getListType = object : TypeToken<java.util.ArrayList<PanelKeyConfig>>() {}.type

                gson.fromJson<java.util.ArrayList<PanelKeyConfig>>(data, getListType)?.let {

                    panelConfigData.initConfigData(it)

                    refreshKeyName()

                }

                setChecked(this.keyIndex)
            }
            "type" -> {

                LogUtils.error(mTAG, "$tag - $msg")


            }

        }

    }

    /**
     * On a failed "list" load the current key is still selected, so the rows and colors reflect
     * the empty configuration.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {

        when (tag) {
            "list" -> setChecked(this.keyIndex)


        }


    }


    /**
     * Results are applied only with RESULT_OK; a cancelled editor leaves the slot unchanged. Each
     * request code maps to a fixed slot: keyIndex, keyIndex + 16, or 8.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == RESULT_OK) {

            when (requestCode) {

                getKeyName -> {

                    data?.getStringExtra("result")?.let {

                        this.panelConfigData.updateKeyName(this.keyIndex, it)
                        findViewById<TextViewPlus>(R.id.keyName).text = it
                        // getOrNull guards the case where the selected index has no key view, such
                        // as a panel type without a layout.
                        keyList.getOrNull(this.keyIndex)?.text = it

                    }
                }

                getKeyClickTask -> {

                    this.updateKeyConfigTask(this.keyIndex, data)

                }
                getKeyLongClickTask -> {

                    this.updateKeyConfigTask(this.keyIndex + 16, data)

                }
                // The second task of a two-choice short-press key goes into task2 and task2Cmd. A
                // result of "[]" counts as an empty task and clears the label.
                getKeyClickTask2 -> {

                    this.panelConfigData.getKeyConfig(this.keyIndex)?.let {

                        data?.getStringExtra("result")?.let { task ->

                            it.task2 = task

                            findViewById<TextViewPlus>(R.id.task1).setText(if ("[]" == task) "" else "已设置")

                        }

                        data?.getStringExtra("cmd")?.let { cmd ->

                            it.task2Cmd = cmd

                        }


                    }

                }

                // The same as the short-press case, but for the long-press slot, shown in the
                // second row.
                getKeyLongClickTask2 -> {

                    this.panelConfigData.getKeyConfig(this.keyIndex + 16)?.let {

                        data?.getStringExtra("result")?.let { task ->

                            it.task2 = task

                            findViewById<TextViewPlus>(R.id.task2).setText(if ("[]" == task) "" else "已设置")
                        }

                        data?.getStringExtra("cmd")?.let { cmd ->

                            it.task2Cmd = cmd

                        }
                    }

                }
                // Stores the sense task in slot 8's task1 and task1Cmd; slot 8 was created before
                // the scene editor was opened, if it did not exist.
                getSenseTask -> {

                    this.panelConfigData.getKeyConfig(8)?.let {

                        data?.getStringExtra("result")?.let { task ->

                            it.task1 = task

                            findViewById<TextViewPlus>(R.id.senseTask).setText(if ("[]" == task) "" else "已设置")

                        }

                        data?.getStringExtra("cmd")?.let { cmd ->

                            it.task1Cmd = cmd

                        }


                    }

                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Stores an editor's result in slot index according to the slot's configType. An index below
     * 16 is a short press and updates the first row; any other index updates the second row.
     */
    private fun updateKeyConfigTask(index: Int, data: Intent?) {

        this.panelConfigData.getKeyConfig(index)?.let {

            when (it.configType) {

                // For 1002 the returned JSON is stored as both deviceJson and deviceCmd, and it is
                // parsed only to show the device name.
                1002 -> {

                    data?.getStringExtra("result")?.let { json ->

                        it.deviceJson = json
                        it.deviceCmd = json

                        gson.fromJson(json, PanelDeviceJson::class.java).let { device ->

                            if (index < 16) {

                                findViewById<TextViewPlus>(R.id.task1).setText(device.name)

                            } else {

                                findViewById<TextViewPlus>(R.id.task2).setText(device.name)

                            }

                        }
                    }

                }
                // Scene and two-choice keys store their first task here; the second task of a 3002
                // key goes through the "2" request codes instead.
                3001, 3002 -> {

                    data?.getStringExtra("result")?.let { task ->

                        it.task1 = task
                        if (index < 16) {

                            findViewById<TextViewPlus>(R.id.task1).setText(if ("[]" == task) "" else "已设置")

                        } else {

                            findViewById<TextViewPlus>(R.id.task2).setText(if ("[]" == task) "" else "已设置")

                        }

                    }

                    data?.getStringExtra("cmd")?.let { cmd ->

                        it.task1Cmd = cmd

                    }

                }
                else -> {

                    // Other types return a device id as a long extra (0 when absent); the device
                    // is loaded from the local database and its fields are copied into
                    // PanelDeviceJson.
                    val deviceId = data?.getLongExtra("result", 0)

                    deviceEntityDao.load(deviceId).run {

                        it.deviceJson = gson.toJson(PanelDeviceJson(deviceId = this.deviceId
                                , st = this.st
                                , si = this.si
                                , brand = this.brand
                                , addr = this.addr
                                , channel = this.channel
                                , name = this.name
                                , cmd = IntArray(0)))

                        // Built from the same fields as deviceJson, with an empty cmd.
                        it.deviceCmd = gson.toJson(PanelDeviceJson(deviceId = this.deviceId
                                , st = this.st
                                , si = this.si
                                , brand = this.brand
                                , addr = this.addr
                                , channel = this.channel
                                , name = this.name
                                , cmd = IntArray(0)))

                        if (index < 16) {

                            findViewById<TextViewPlus>(R.id.task1).setText(this.name)

                        } else {

                            findViewById<TextViewPlus>(R.id.task2).setText(this.name)

                        }


                    }

                }


            }


        }


    }


    /**
     * Key types offered in the type pickers. The first number is matched against the brand the
     * host reports in serviceResponse, and the name is shown in the type rows. The third number
     * takes the configType values (1002, 3001, 3002 and others) that skipTaskConfig and
     * updateKeyConfigTask switch on.
     */
    val keyTypeMap = arrayListOf(
            KeyType(0, "情景键", 3001)
            , KeyType(2, "二键循环", 3002)
            , KeyType(5, "开窗键", 2001)
            , KeyType(6, "关窗键", 2001)
            , KeyType(7, "开停键", 2001)
            , KeyType(8, "关停键", 2001)
            , KeyType(9, "调光键", 1002)
            , KeyType(10, "门磁键", 3002)
            , KeyType(11, "离家键", 3001)
            , KeyType(16, "乒乓键", 1001)
            , KeyType(17, "红外键", 3001)
            , KeyType(18, "睡眠键", 3002)
            , KeyType(19, "报警键", 3001)
            , KeyType(20, "紧急键", 3001)
            , KeyType(21, "窗帘键", 2001)
            , KeyType(22, "双色调亮度", 1003)
            , KeyType(23, "双色调色温", 1004)
            , KeyType(24, "RGBW调亮度", 1005))

}
