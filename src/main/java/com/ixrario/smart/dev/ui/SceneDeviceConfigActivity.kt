/*
 * Lets the user edit one device's task settings inside a scene and hands the edited SceneDevice
 * back to the caller. showInitData reads the SceneDevice from the intent and looks the device up
 * in the local database. It then picks the rgbw, swen or normal panel from the device's st value
 * and requests the product's task parameters, whose response reaches showParamList through
 * onApiResponseSuccess. Dialogs write ControlFv entries into sceneDevice.controlsMap under integer
 * keys, while the light, rgb and temp fields hold panel values until save. On save, the rgbw and
 * swen paths first fold those fields into controlsMap, then the map returns in the result intent.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.ParamConfigListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ColorPickDialog
import com.ixrario.smart.dev.ui.widget.ColorPickListener
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.ValueSetDialog
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.ixrario.smart.dev.ui.widget.VerticalParam2
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_scene_device_config.*
import kotlinx.android.synthetic.main.layout_nav.*
import java.lang.reflect.Type

class SceneDeviceConfigActivity : BaseActivity() {

    /**
     * Parameters shown in taskList; the adapter holds this same list, so every change must be
     * followed by notifyDataSetChanged. Items enter either from showParamList, when controlsMap
     * already has their key, or through the addParam menu.
     */
    private var paramList: ArrayList<ProCategoryParam> = ArrayList()
    private lateinit var paramConfigListAdapter: ParamConfigListAdapter

    /**
     * Set in showConfigView to "rgbw", "swen" or "normal"; the save click uses it to choose which
     * check folds panel values into controlsMap.
     */
    private var type = "normal"
    /**
     * Every parameter offered by the addParam menu; cleared on each "params" response and refilled
     * by showParamList.
     */
    private var deviceParams: ArrayList<ProCategoryParam> = ArrayList()
    /**
     * Enum items gathered from enum parameters whose name contains the literal checked in
     * showParamList; both speed menus show this list.
     */
    private var lampSpeed: ArrayList<ParamEnumItem> = ArrayList()
    /**
     * Shared by both panels: white value for rgbw, brightness for swen. In checkRgbwControl any
     * positive value zeroes the R, G and B channels, so 0 means the picked color is used.
     */
    private var light: Int = 0
    /**
     * Packed ARGB color from the picker, or rebuilt from controlsMap keys 2, 3 and 4 in
     * showRGBWConfig; starts at 0, so all channels read 0 until a color is set.
     */
    private var rgb: Int = 0
    private var temp: Int = 0

    /**
     * Assigned only when the database lookup in showConfigView succeeds; the "params" request is
     * sent only after that, so showParamList can read it.
     */
    private lateinit var device: DeviceEntity

    /**
     * Read from the "extra" intent extra in showInitData; every dialog edits its controlsMap, and
     * the same object is returned as "result" on save.
     */
    private lateinit var sceneDevice: SceneDevice

    /**
     * One listener serves every clickable view and dispatches on the view id.
     */
    private val listener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                // For rgbw the color fields are always written into the map; for swen an unset
                // brightness aborts the save and keeps the screen open; normal devices save the
                // map as it is.
                navRight.id -> {
                    when (type) {
                        "rgbw" -> {
                            checkRgbwControl()
                        }
                        "swen" -> {
                            if (!checkSwenControl()) return
                        }
                    }
                    val intent = Intent()
                    intent.putExtra("result", sceneDevice)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                taskDelay.id -> {
                    DelaySetDialog(this@SceneDeviceConfigActivity, object : DelaySetListener {
                        override fun onDelaySet(second: Long, display: String) {
                            // Both the seconds and the display text are kept, so showInitData can
                            // show the text again when the scene is reopened.
                            sceneDevice.delaySecond = second
                            sceneDevice.delayDisplay = display
                            delayTime.text = display
                        }
                    }).show()
                }
                colorPick.id -> {
                    ColorPickDialog(
                        this@SceneDeviceConfigActivity,
                        rgb,
                        object : ColorPickListener {
                            override fun onColorPick(color: Int) {
                                // Black or white picks are ignored, so rgb keeps its last real
                                // color. A valid pick resets light to 0, because a positive light
                                // would blank the RGB channels on save.
                                if (color != Color.BLACK && color != Color.WHITE) {
                                    rgb = color
                                    colorSet.setBackgroundColor(color)
                                    light = 0
                                    lightValue.text = ""
                                }
                            }
                        }).show()
                }
                lightSet.id -> {
                    // Range 0..200 in steps of 1, starting at the current light. A positive result
                    // paints the swatch white, matching how showRGBWConfig shows a stored white
                    // value.
                    val param: ValueSetDialog.ValueParam =
                        ValueSetDialog.ValueParam("白灯", 0, 200, light, 1)
                    ValueSetDialog(this@SceneDeviceConfigActivity, param, object : ValueSetListener {
                        override fun onValueSet(set: Int) {
                            if (set > 0) colorSet.setBackgroundColor(Color.WHITE)
                            light = set
                            lightValue.text = "$set"
                        }
                    }).show()
                }
                swenLightSet.id -> {
                    // Brightness range is 1..100, starting at the current light; checkSwenControl
                    // later rejects a light of 0.
                    val param: ValueSetDialog.ValueParam =
                        ValueSetDialog.ValueParam("亮度", 1, 100, light, 1)
                    ValueSetDialog(this@SceneDeviceConfigActivity, param, object : ValueSetListener {
                        override fun onValueSet(set: Int) {
                            if (set > 0) colorSet.setBackgroundColor(Color.WHITE)
                            light = set
                            swenLightValue.text = "$set"
                        }
                    }).show()
                }
                swenTempSet.id -> {
                    // Range 0..200 in steps of 1, starting at the current temp.
                    val param: ValueSetDialog.ValueParam =
                        ValueSetDialog.ValueParam("色温", 0, 200, temp, 1)
                    ValueSetDialog(this@SceneDeviceConfigActivity, param, object : ValueSetListener {
                        override fun onValueSet(set: Int) {
                            temp = set
                            swenTempValue.text = "$set"
                        }
                    }).show()
                }
                swenSpeedSet.id -> {
                    MenuListDialog<ParamEnumItem>(this@SceneDeviceConfigActivity).setMenuItems(
                        lampSpeed,
                        object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                // The swen panel stores speed under key 4, the key showSwenConfig
                                // reads back.
                                sceneDevice.controlsMap[4] =
                                    ControlFv("速度", item.fv, item.value, item.value)
                                swenSpeedValue.text = item.value
                            }
                        }).show()
                }
                speedSet.id -> {
                    MenuListDialog<ParamEnumItem>(this@SceneDeviceConfigActivity).setMenuItems(
                        lampSpeed,
                        object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                // The rgbw panel stores speed under key 6, because keys 2 to 5
                                // hold R, G, B and W; showRGBWConfig reads key 6 back.
                                sceneDevice.controlsMap[6] =
                                    ControlFv("速度", item.fv, item.value, item.value)
                                speedValue.text = item.value
                            }
                        }).show()
                }
                addParam.id -> {
                    // Stays empty until the "params" response arrives, or if that response had no
                    // list.
                    if (deviceParams.isEmpty()) {
                        toast("设备参数错误")
                    } else {
                        MenuListDialog<ProCategoryParam>(this@SceneDeviceConfigActivity).setMenuItems(
                            deviceParams,
                            object : MenuListDialog.OnMenuItemClickedListener<ProCategoryParam> {
                                override fun menuItemClicked(param: ProCategoryParam, pos: Int) {
                                    // controlsMap is keyed by param.fn, so each parameter can
                                    // appear only once.
                                    if (sceneDevice.controlsMap.containsKey(param.fn)) {
                                        toast("已添加改参数")
                                        return
                                    }
                                    // A bool starts off with fv 0, and a value starts at minValue
                                    // and is flagged as set so the list shows it. Any other type
                                    // gets no map entry until the user picks a value, yet it is
                                    // still listed.
                                    if ("bool" == param.type) {
                                        sceneDevice.controlsMap[param.fn] =
                                            ControlFv("开关", 0, "", "关闭")
                                    }
                                    if ("value" == param.type) {
                                        sceneDevice.controlsMap[param.fn] =
                                            ControlFv(param.name, param.minValue, "", param.name + param.minValue)
                                        param.valueSet = param.minValue
                                        param.set = true
                                    }
                                    paramList.add(param)
                                    paramConfigListAdapter.notifyDataSetChanged()
                                }
                            }).show()
                    }
                }
            }
        }
    }
    /**
     * The adapter is given the same paramList instance, so later edits to the list show up after
     * notifyDataSetChanged.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_config)
        setNavTitle("设备任务", true)
        setNavRight("保存", this.listener)

        paramConfigListAdapter = ParamConfigListAdapter(this@SceneDeviceConfigActivity, paramList)
        taskList.adapter = paramConfigListAdapter
        taskList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        taskList.addItemDecoration(VerticalParam2(CommonUtils.dp2px(this, -12f)))
    }

    /**
     * With power on, key 1 is removed and the color goes into keys 2 to 5. Example: rgb 0xFF3366CC
     * with light 0 gives r 51, g 102, b 204 and W 0. With light 120, R, G and B are all 0 with
     * blank hex text and W is 120. If every value is 0, the power-on entry under key 1 is written
     * instead. With power off, the whole map, including added parameters, is replaced by a single
     * off entry.
     */
    fun checkRgbwControl() {
        if (boolCheck.isChecked) {
            sceneDevice.controlsMap.remove(1)
            // Kotlin infix calls run left to right, so this is (rgb shr 16) and 0xff, and the else
            // branch covers the whole expression.
            val r = if (light > 0) 0 else rgb shr 16 and 0xff
            val g = if (light > 0) 0 else rgb shr 8 and 0xff
            val b = if (light > 0) 0 else rgb and 0xff

            if (r + g + b + light > 0) {
                sceneDevice.controlsMap[2] = ControlFv(
                    "R",
                    RgbUtils.colorToValue(r),
                    "",
                    if (light > 0) "" else RgbUtils.colorToHex(r)
                )
                sceneDevice.controlsMap[3] = ControlFv(
                    "G",
                    RgbUtils.colorToValue(g),
                    "",
                    if (light > 0) "" else RgbUtils.colorToHex(g)
                )
                sceneDevice.controlsMap[4] = ControlFv(
                    "B",
                    RgbUtils.colorToValue(b),
                    "",
                    if (light > 0) "" else RgbUtils.colorToHex(b)
                )
                sceneDevice.controlsMap[5] = ControlFv("W灯", light, "", "W灯$light")
            }else{
                sceneDevice.controlsMap[1] = ControlFv("开关", 1, "", "打开")
            }
        } else {
            sceneDevice.controlsMap.clear()
            sceneDevice.controlsMap = hashMapOf(1 to ControlFv("开关", 0, "", "关闭"))
        }
    }

    /**
     * Returns false to stop the save when power is on but brightness is 0. Otherwise it writes
     * brightness to key 2 and temperature to key 3, leaving speed at key 4 as the menu set it.
     * With power off, the map is replaced by one off entry.
     */
    fun checkSwenControl(): Boolean {
        if (swenPower.isChecked) {
            sceneDevice.controlsMap.remove(1)
            if (light <= 0) {
                toast("请设置亮度值")
                return false
            }
            sceneDevice.controlsMap[2] = ControlFv("亮度", light, "", "亮度$light")
            sceneDevice.controlsMap[3] = ControlFv("色温", temp, "", "色温$temp")
        } else {
            sceneDevice.controlsMap.clear()
            sceneDevice.controlsMap = hashMapOf(1 to ControlFv("开关", 0, "", "关闭"))
        }
        return true
    }


    override fun addViewListener() {
        taskDelay.setOnClickListener(this.listener)
        colorPick.setOnClickListener(this.listener)
        lightSet.setOnClickListener(this.listener)
        speedSet.setOnClickListener(this.listener)
        addParam.setOnClickListener(this.listener)
        swenSpeedSet.setOnClickListener(this.listener)
        swenLightSet.setOnClickListener(this.listener)
        swenTempSet.setOnClickListener(this.listener)

        boolCheck.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Only a touch by the user toggles the extra controls; checked state set from code
                // in showRGBWConfig is not pressed and sets visibility itself.
                if (buttonView?.isPressed!!) {
                    otherParam.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
            }
        })

        swenPower.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (buttonView?.isPressed!!) {
                    swenOtherParam.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
            }
        })


        // The adapter reports row actions by tag ("delete", "open", "close") and row taps by item.
        // Every branch writes to both paramList and controlsMap under value.fn, keeping the list
        // and the saved map in step.
        paramConfigListAdapter.recyclerViewItemListener = (object: RecyclerViewItemListener<ProCategoryParam> {
            override fun onItemMenuClick(
                tag: String,
                position: Int,
                value: ProCategoryParam
            ) {
                when (tag) {
                    "delete" -> {
                        ConfirmDialog(this@SceneDeviceConfigActivity, "是否移除该参数？", object: DialogConfirmListener{
                            override fun onDialogConfirm(result: Boolean, ss: Any?) {
                                if (result) {
                                    // Both the map entry and the row are removed, so the parameter
                                    // can be added again from addParam.
                                    sceneDevice.controlsMap.remove(value.fn)
                                    paramList.removeAt(position)
                                    paramConfigListAdapter.notifyDataSetChanged()
                                }
                            }
                        }).show()
                    }
                    "open" -> {
                        // Open and close write fv 1 or 0 to the row's valueSet and to the map.
                        paramList[position].valueSet = 1
                        sceneDevice.controlsMap[value.fn] = ControlFv(value.name, 1, "", "打开")
                    }
                    "close" -> {
                        paramList[position].valueSet = 0
                        sceneDevice.controlsMap[value.fn] = ControlFv(value.name, 0, "", "关闭")
                    }
                }
            }

            override fun onItemClick(
                position: Int,
                value: ProCategoryParam
            ) {
                // The parameter's type picks the editor: enum opens a menu of its items, value
                // opens a number dialog with its own min, max and step. Taps on other types do
                // nothing.
                when (value.type) {
                    "enum" -> {
                        value.enums?.let {
                            MenuListDialog<ParamEnumItem>(this@SceneDeviceConfigActivity).setMenuItems(
                                it,
                                object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                                    override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                        // The map keeps the item's fv and its text as enumSet; the
                                        // row shows the text through enumSet.
                                        sceneDevice.controlsMap[value.fn] =
                                            ControlFv(value.name, item.fv, item.value, value.name + item.value)
                                        paramList[position].enumSet = item.value
                                        paramConfigListAdapter.notifyDataSetChanged()
                                    }
                                })
                                .show()
                        } ?: run {
                            toast("参数配置错误")
                        }
                    }
                    "value" -> {
                        ValueSetDialog(this@SceneDeviceConfigActivity, ValueSetDialog.ValueParam(
                            value.name, value.minValue, value.maxValue, value.valueSet, value.stepValue)
                            , object: ValueSetListener{
                                override fun onValueSet(set: Int) {
                                    sceneDevice.controlsMap[value.fn] = ControlFv(value.name, set, "", value.name + set)
                                    paramList[position].set = true
                                    paramList[position].valueSet = set
                                    paramConfigListAdapter.notifyDataSetChanged()
                                }
                            }).show()
                    }
                }

            }
        })
    }

    override fun showInitData() {
        // The !! throws if the caller left out "extra". sceneDevice must be set before
        // showConfigView, because the panel setup reads its controlsMap.
        sceneDevice = intent.getParcelableExtra<SceneDevice>("extra")!!
        deviceName.text = sceneDevice.deviceName
        delayTime.text = sceneDevice.delayDisplay

        showConfigView(sceneDevice.deviceId)
    }

    /**
     * Only the "params" tag is handled. Both lists are cleared first, so a repeated response does
     * not duplicate rows, and a null list leaves them empty.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "params" -> {
                paramList.clear()
                deviceParams.clear()
                val listType: Type = object : TypeToken<List<ProCategoryParam?>?>() {}.type
                val list: List<ProCategoryParam>? = gson.fromJson<List<ProCategoryParam>>(data, listType)
                list?.let {
                    showParamList(list)
                }
            }
        }
    }

    /**
     * If the device is not in the database, nothing happens: type stays "normal", device stays
     * unassigned and no request is sent. The request also needs a stored "user_token".
     */
    private fun showConfigView(deviceId: Long) {
        val dbManager = DbManager.getDaoSession(this)
        val deviceEntityDao = dbManager.deviceEntityDao
        val dev = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, deviceId)
        dev?.let {
            device = dev
            // The st value is split into two parts. Example: st 10405 gives first 1 and second 104
            // - 100 = 4, so the rgbw panel. st 10312 gives second 3, so the swen panel. st 70127
            // gives first 7, so normal.
            val first = dev.st / 10000
            val second = dev.st / 100 - first * 100
            when {
                first == 1 && second == 4 -> {//四色灯
                    type = "rgbw"
                    showRGBWConfig()
                }
                first == 1 && second == 3 -> {//双色温
                    type = "swen"
                    showSwenConfig()
                }
                else -> type = "normal"
            }

            SPUtils.getInstance()?.getString("user_token")?.let {
                enqueueCall(RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(dev.productId, "task")), "params")
            }
        }
    }

    private fun showParamList(params: List<ProCategoryParam>) {
        // deviceParams is appended to, not replaced; onApiResponseSuccess clears it before each
        // call.
        lampSpeed.clear()
        deviceParams.addAll(params)
        if (device.st == 70127 || device.st == 70129) {
            // otherConfig is parsed as a JSON map from index to name. Each index from 1 to 15 uses
            // the stored name if present, or a default label ending in the index. The resulting
            // 15-item list is appended as one more enum parameter.
            var qieQuMap: HashMap<Int, String>? = null
            if (!TextUtils.isEmpty(device.otherConfig)) {
                val mapType = object : TypeToken<HashMap<Int?, String?>?>() {}.type
                qieQuMap = gson.fromJson(device.otherConfig, mapType)
            }
            val list = ArrayList<ParamEnumItem>()
            for (i in 1..15) {
                if (qieQuMap != null && qieQuMap!!.containsKey(i)) {
                    val value = qieQuMap!![i]
                    list.add(ParamEnumItem(i, value!!))
                }else{
                    list.add(ParamEnumItem(i, "曲目$i"))
                }
            }
            deviceParams.add(ProCategoryParam(0L, "曲目", 6, "enum", 0, 0, true, 0,0,"", list))
        }

        // Parameters already present in controlsMap are prefilled and listed. Enums take the
        // stored enumSet text; other types take the stored fv (0 if missing) and are flagged as
        // set. Every enum whose name matches the speed literal also feeds lampSpeed.
        for(param in deviceParams) {
            if (sceneDevice.controlsMap.containsKey(param.fn)) {
                if (param.type != "enum") {
                    param.valueSet = sceneDevice.controlsMap[param.fn]?.fv ?: 0
                    param.set = true
                } else {
                    param.enumSet = sceneDevice.controlsMap[param.fn]?.enumSet
                }
                paramList.add(param)
            }
            if (param.type == "enum" && param.name.contains("速度")) {
                param.enums?.let {
                    lampSpeed.addAll(it)
                }
            }
        }
        paramConfigListAdapter.notifyDataSetChanged()
    }

    /**
     * Power counts as on unless key 1 exists with fv 0. light is restored before the color,
     * because a positive light shows the swatch as white. The color is rebuilt only when keys 2, 3
     * and 4 are all present.
     */
    private fun showRGBWConfig() {
        rgbwView.visibility = View.VISIBLE
        normalView.visibility = View.GONE
        swenView.visibility = View.GONE

        val power = sceneDevice.controlsMap[1]
        if (power != null && power.fv == 0) {
            boolCheck.isChecked = false
            otherParam.visibility = View.GONE
        } else {
            boolCheck.isChecked = true
            otherParam.visibility = View.VISIBLE
        }

        //白灯
        val wLight = sceneDevice.controlsMap[5]
        if (wLight != null) {
            light = wLight.fv
            lightValue.text = "${wLight.fv}"
        }

        val red = sceneDevice.controlsMap[2]
        if (red != null) {
            val green = sceneDevice.controlsMap[3]
            green?.let {
                val blue = sceneDevice.controlsMap[4]
                blue?.let {
                    rgb = if (light > 0) Color.WHITE else Color.rgb(red.fv, green.fv, blue.fv)
                    colorSet.setBackgroundColor(rgb)
                }
            }
        }
        //速度代替曲目
        val speed = sceneDevice.controlsMap[6]
        if (speed != null) {
            speedValue.text = speed.enumSet
        }
    }

    /**
     * Follows the same power rule as showRGBWConfig: brightness is restored from key 2,
     * temperature from key 3, and the speed text from key 4.
     */
    private fun showSwenConfig() {
        swenView.visibility = View.VISIBLE
        rgbwView.visibility = View.GONE
        normalView.visibility = View.GONE

        val power = sceneDevice.controlsMap[1]
        if (power != null && power.fv == 0) {
            swenPower.isChecked = false
            swenOtherParam.visibility = View.GONE
        } else {
            swenPower.isChecked = true
            swenOtherParam.visibility = View.VISIBLE
        }
        val lightVal = sceneDevice.controlsMap[2]
        if (lightVal != null) {
            light = lightVal.fv
            swenLightValue.text = "${lightVal.fv}"
        }
        val tempVal = sceneDevice.controlsMap[3]
        if (tempVal != null) {
            temp = tempVal.fv
            swenTempValue.text = "${tempVal.fv}"
        }
        val speed = sceneDevice.controlsMap[4]
        if (speed != null) {
            swenSpeedValue.text = speed.enumSet
        }

    }


}
