/*
 * Lets the user pick a speed setting and returns the settings to the calling screen. showInitData
 * seeds configMap from the JSON "extra", or a default speed of 48, and fetches the device's
 * parameters when a positive device id and a stored token exist. The "params" response supplies
 * the speed options, and each pick in the updateSpeed dialog rewrites configMap and republishes it
 * as the result.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import kotlinx.android.synthetic.main.activity_device_param_config.*

class DeviceParamConfigActivity : BaseActivity() {
    // Assigned only in showInitData; since it is lateinit, any click or API callback reading it
    // before then throws.
    lateinit var configMap: HashMap<String, Int>
    // Filled only by the "params" response, so until that arrives the speed dialog opens with no
    // options.
    var lampSpeed = ArrayList<ParamEnumItem>()

    private val listener = View.OnClickListener {
        when (it.id) {
            updateSpeed.id -> {
                MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lampSpeed, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(value: ParamEnumItem, position: Int) {
                                configMap["speed"] = value.fv
                                lightSpeed.text = value.value
                                // The result is rewritten on every pick, so leaving the screen
                                // returns the last choice; with no pick, setResult is never called
                                // here.
                                setData()
                            }
                        })
                        .show()
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_param_config)
        setNavTitle("其他设置", true)
    }

    fun setData() {
        val intent = Intent()
        // Uses the same String-to-Int JSON shape that showInitData parses from "extra", so the
        // caller can pass it straight back in.
        intent.putExtra("result", gson.toJson(configMap))
        setResult(Activity.RESULT_OK, intent)
    }

    override fun addViewListener() {
        updateSpeed.setOnClickListener(listener)

    }

    override fun showInitData() {
        val extra = intent.getStringExtra("extra")
        val deviceId = intent.getLongExtra("flag", 0)
        if (TextUtils.isEmpty(extra)) {
            lightSpeed.text = "中"
            // With no incoming settings, speed 48 pairs with the label set just above; an incoming
            // map leaves the label for the API response to fill.
            configMap = hashMapOf("speed" to 48)
        } else {
            val type = object : TypeToken<HashMap<String, Int>>() {}.type
            configMap = gson.fromJson(extra, type)
        }
        if (deviceId > 0) {
            val token = SPUtils.getInstance()?.getString("user_token")
            if (token != null) {
                enqueueCall(RetrofitUtils.deviceApi
                        .getDeviceParamList(token, ParamReq(deviceId, "task")), "params")
            }
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "params" -> {
                val listType = object : TypeToken<List<ProCategoryParam>>() {}.type
                val list: List<ProCategoryParam>? = gson.fromJson(data, listType)
                if (list != null) {
                    // Collect the enum options of every speed parameter
                    for (item in list) {
                        // Only enum parameters whose name contains 速度 contribute options, and
                        // every match is appended, so two such parameters merge into one list.
                        if (item.type == "enum") {
                            if (item.name.contains("速度")) {
                                item.enums?.let { lampSpeed.addAll(it) }
                            }
                        }
                    }
                }

                // Finds the option whose fv equals the stored speed, e.g. 48 shows the value of
                // the option with fv 48; with several matches the last one wins, and with none the
                // label is unchanged.
                val lightSpeedValue = configMap["speed"]
                if (lightSpeedValue != null) {
                    for (item in lampSpeed){
                        if(item.fv == lightSpeedValue) {
                            lightSpeed.text = item.value
                        }
                    }
                }
            }
        }
    }
}
