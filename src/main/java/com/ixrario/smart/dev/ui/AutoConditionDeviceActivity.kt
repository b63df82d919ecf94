/*
 * Lets the user build one device-state trigger condition and returns it to the caller as the
 * "result" extra of an OK result. Opening the screen immediately launches SelectDeviceActivity;
 * the chosen device id is loaded from the local database, the condition is created or updated for
 * it, and the device's condition parameters are fetched over the API into paramList. Picking a
 * parameter from the dialog sets its type (bool, enum, a range type or plain value) and shows the
 * matching input section. Saving then reads that section into the shared autoCondition before
 * finishing.
 */
package com.ixrario.smart.dev.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.SeekBar

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.AutoCondition
import com.ixrario.smart.dev.model.EnumCheck
import com.ixrario.smart.dev.ui.adapter.EnumListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import kotlinx.android.synthetic.main.activity_auto_condition_device.*
import kotlinx.android.synthetic.main.layout_nav.*

class AutoConditionDeviceActivity : BaseActivity() {

    // Created on the first successful device pick and mutated in place by every later listener, so
    // it is only safe to touch after a device has been chosen.
    lateinit var autoCondition: AutoCondition
    lateinit var device: DeviceEntity

    private var paramList = ArrayList<ProCategoryParam>()
    private lateinit var deviceEntityDao: DeviceEntityDao
    // Request code that onActivityResult matches to recognise the SelectDeviceActivity result,
    // both from the initial launch and from tapping the device row.
    private val selectDevice = 4
    // Backing list shared with enumListAdapter; it is cleared and refilled in place rather than
    // replaced, so the adapter keeps seeing the same list and only needs notifyDataSetChanged.
    var enumData = ArrayList<EnumCheck>()
    lateinit var enumListAdapter:EnumListAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_auto_condition_device)
        setNavTitle("设备状态变化", true)
        setNavRight("保存", listener)

        val daoSession = DbManager.getDaoSession(this)
        this.deviceEntityDao = daoSession.deviceEntityDao

        enumListAdapter = EnumListAdapter(this,enumData)
        enumList.adapter = enumListAdapter

        // The device picker opens at once, so there is no device or condition until it returns OK;
        // if it is cancelled, saving stays blocked by the check in the save branch.
        startActivityForResult(Intent(this, SelectDeviceActivity::class.java), selectDevice)
    }

    override fun addViewListener() {
        conditionDevice.setOnClickListener(listener)
        conditionParam.setOnClickListener(listener)
        conditionAbove.setOnClickListener(listener)
        conditionEq.setOnClickListener(listener)
        conditionBelow.setOnClickListener(listener)
        // The isPressed guard limits updates to user taps, so setting isChecked from code when a
        // bool parameter is picked does not run this branch.
        boolState.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed){
                autoCondition.fv = if(isChecked) "1" else "0"
                autoCondition.value = if(isChecked) "打开" else "关闭"
                autoCondition.display = if(isChecked) "开关打开" else "开关关闭"
            }
        }
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            navRight.id -> {
                // The device check comes first and short-circuits, so autoCondition, which is
                // created right after device, is never read uninitialized; fn stays -1 until a
                // parameter is picked.
                if(!::device.isInitialized || autoCondition.fn < 0){
                    toast("请选择设备/参数")
                    return@OnClickListener
                }

                if("enum" == autoCondition.type){
                    // Each checked item is appended with a leading comma and the first character
                    // is dropped afterwards; checked fv "1" and "3" give ",1,3" and then "1,3".
                    val fv = StringBuffer()
                    val value = StringBuffer()
                    for (enum in enumData){
                        if(enum.checked){
                            fv.append("," + enum.fv)
                            value.append("," + enum.value)
                        }
                    }
                    // Only fv is tested because fv and value are always appended together, so both
                    // are empty or neither is.
                    if(fv.isEmpty()){
                        toast("请选择触发条件")
                        return@OnClickListener
                    }
                    autoCondition.fv = fv.substring(1)
                    autoCondition.display = autoCondition.param + "·" + value.substring(1)
                }

                if("value" == autoCondition.type){
                    autoCondition.fv = valueSet.text.toString()
                    // The radio choice maps to the same cond codes ("low", "eq", "abv") that the
                    // range buttons below use; if no radio is checked, cond and display keep their
                    // earlier values.
                    when(conditionGroup.checkedRadioButtonId){
                        valueLow.id -> {
                            autoCondition.cond = "low"
                            autoCondition.display = autoCondition.param + "小于" + autoCondition.fv
                        }
                        valueEq.id -> {
                            autoCondition.cond = "eq"
                            autoCondition.display = autoCondition.param + "等于" + autoCondition.fv
                        }
                        valueAbove.id -> {
                            autoCondition.cond = "abv"
                            autoCondition.display = autoCondition.param + "大于" + autoCondition.fv
                        }
                    }
                }

                val intent = Intent()
                intent.putExtra("result",autoCondition)
                setResult(Activity.RESULT_OK,intent)
                finish()

            }
            conditionDevice.id -> {
                startActivityForResult(Intent(this, SelectDeviceActivity::class.java), selectDevice)
            }

            conditionParam.id -> {
                // The list is filled only by a successful "params" response, so this also covers a
                // request that is still pending, failed, or returned null.
                if(paramList.isEmpty()){
                    toast("无条件参数")
                    return@OnClickListener
                }
                MenuListDialog<ProCategoryParam>(this)
                    .setMenuItems(paramList, object : MenuListDialog.OnMenuItemClickedListener<ProCategoryParam> {
                        override fun menuItemClicked(value:ProCategoryParam, position: Int) {
                            airCondition.setText(value.name)
                            autoCondition.param = value.name
                            autoCondition.fn = value.fn
                            // Each branch shows exactly one of the four input sections and resets
                            // type and cond, so values from a previously picked parameter do not
                            // leak into the new one.
                            when(value.type){
                                "bool" -> {
                                    //开关类型
                                    boolParam.visibility = View.VISIBLE
                                    rangeParam.visibility = View.GONE
                                    enumParam.visibility = View.GONE
                                    valueParam.visibility = View.GONE
                                    autoCondition.type = "bool"
                                    autoCondition.cond = "eq"
                                    boolState.isChecked = false
                                    autoCondition.fv = "0"
                                    autoCondition.value = "关闭"
                                    autoCondition.display = "开关关闭"
                                }
                                "enum" -> {
                                    boolParam.visibility = View.GONE
                                    rangeParam.visibility = View.GONE
                                    enumParam.visibility = View.VISIBLE
                                    valueParam.visibility = View.GONE
                                    autoCondition.type = "enum"
                                    autoCondition.cond = "eq"
                                    enumData.clear()
                                    // Enum options start unchecked; a null enums list leaves the
                                    // list empty, and saving then asks for a trigger condition.
                                    value.enums?.forEach{
                                        enumData.add(EnumCheck(it.fv,it.value,false))
                                    }
                                    enumListAdapter.notifyDataSetChanged()
                                }
                                else -> {
                                    if(DeviceUtils.rangeParam.containsKey(value.name)){
                                        boolParam.visibility = View.GONE
                                        rangeParam.visibility = View.VISIBLE
                                        enumParam.visibility = View.GONE
                                        valueParam.visibility = View.GONE
                                        // The range type string comes from the
                                        // DeviceUtils.rangeParam entry for this parameter name,
                                        // and the default comparison is "abv" until one of the
                                        // three range rows is tapped.
                                        autoCondition.type = "${DeviceUtils.rangeParam[value.name]}"
                                        autoCondition.cond = "abv"
                                        autoCondition.display = "大于设定范围"
                                    }else{
                                        //数值类型
                                        autoCondition.type = "value"
                                        showValueParam(value)
                                    }
                                }
                            }

                        }

                    })
                    .show()

            }

            // The three range rows act as one radio group by hand: each tap checks its own button,
            // clears the other two and writes the matching cond code.
            conditionAbove.id -> {
                aboveRadio.isChecked = true
                eqRadio.isChecked = false
                belowRadio.isChecked = false
                autoCondition.cond = "abv"
                autoCondition.display = "大于设定范围"
            }

            conditionEq.id -> {
                aboveRadio.isChecked = false
                eqRadio.isChecked = true
                belowRadio.isChecked = false
                autoCondition.cond = "eq"
                autoCondition.display = "等于设定范围"
            }

            conditionBelow.id -> {
                aboveRadio.isChecked = false
                eqRadio.isChecked = false
                belowRadio.isChecked = true
                autoCondition.cond = "low"
                autoCondition.display = "小于设定范围"
            }


        }
    }

    @SuppressLint("SetTextI18n")
    private fun showValueParam(param: ProCategoryParam) {
        boolParam.visibility = View.GONE
        rangeParam.visibility = View.GONE
        enumParam.visibility = View.GONE
        valueParam.visibility = View.VISIBLE
        minValue.text = param.minValue.toString()
        maxValue.text = param.maxValue.toString()
        valueSet.text = param.minValue.toString()
        // The seek bar counts steps rather than values, with integer division; min 16, max 30,
        // step 2 gives max 7, and progress 3 maps back to 16 + 3 * 2 = 22.
        valueSeek.max = (param.maxValue - param.minValue) / param.stepValue
        // A new listener replaces the old one each time a value parameter is picked, so the bar
        // always maps against the current parameter's bounds.
        valueSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val v = param.minValue + progress * param.stepValue
                valueSet.text = v.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
    }


    private fun getParam(productId:Long){
        showLoading()
        // The request is sent only when a stored token exists; "params" is the tag that routes the
        // reply to onApiResponseSuccess or onApiResponseError.
        val token = SPUtils.getInstance().getString("user_token")
        token?.let {
            enqueueCall(
                RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(productId,"cond")),
                "params"
            )
        }
    }



    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "params" -> {
                dismissLoading()
                // The old device's parameters are cleared before the new list is added, so the
                // dialog never mixes parameters from two devices.
                paramList.clear()
                val type = object : TypeToken<List<ProCategoryParam>>() {}.type
                val list = gson.fromJson<List<ProCategoryParam>>(data, type)
                if(list != null){
                    paramList.addAll(list)
                }
            }

        }
    }

    private fun initAutoCondition(device:DeviceEntity){
        // The first selection creates the condition with fn = -1, so saving is blocked until a
        // parameter is chosen. Later device selections update the device fields and reset fn to -1,
        // so a parameter of the new device must be chosen again before saving.
        if(!::autoCondition.isInitialized){
            autoCondition = AutoCondition(0L, device.deviceId, device.name,
                device.productId, -1, device.roomName, "", "", "", "", "", "")
        }else{
            autoCondition.deviceId = device.deviceId
            autoCondition.deviceName = device.name
            autoCondition.roomPath = device.roomName
            autoCondition.productId = device.productId
            autoCondition.fn = -1
        }
    }


    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
        // Clearing here keeps the error case consistent with an empty success, so the parameter
        // row reports that no parameters exist.
        if (tag == "params") paramList.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == selectDevice){
                // The picker returns the device's database id; the order of the next calls
                // matters, because initAutoCondition needs device, and getParam refreshes
                // paramList for the new product.
                val longResult = data?.getLongExtra("result", 0L)
                device = deviceEntityDao.load(longResult)
                initAutoCondition(device)
                showDevice(device)
                getParam(device.productId)
            }
        }
        // A cancelled or non-OK result falls through to super with the current device and
        // condition left unchanged.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showDevice(device: DeviceEntity){
        // The name and room are joined by a newline. For name "Lamp" and room "Hall", the text
        // "Lamp\nHall" has length 9, the name spans 0 to 4, and the room spans 9 - 4 = 5 to 9.
        val builder = SpannableString(device.name + "\n" + device.roomName)
        builder.setSpan(ForegroundColorSpan(Color.BLACK),0,device.name.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#757575")),
            builder.length - device.roomName.length,builder.length,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // The true flag makes the size 10 in density-independent pixels, shrinking only the room
        // line under the name.
        builder.setSpan(AbsoluteSizeSpan(10,true),
            builder.length - device.roomName.length,builder.length,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        deviceName.text = builder
    }

}
