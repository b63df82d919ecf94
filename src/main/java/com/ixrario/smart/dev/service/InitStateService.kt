/*
 * Fetches current parameter states for one home's device serial and merges them into the stored
 * device rows. Each intent carries a HomeBean under the "extra" key. The request is sent with
 * enqueue, so onHandleIntent returns before the response arrives, and the callback uses the
 * HomeBean captured for that request. The DAO comes from onCreate.
 */
package com.ixrario.smart.dev.service

import android.app.IntentService
import android.content.Intent
import android.text.TextUtils
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.api.ResponseCallBack
import com.ixrario.smart.dev.api.RetrofitCallBack
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceSearch
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class InitStateService : IntentService("InitStateService") {

    private var gson: Gson = Gson()
    private lateinit var deviceDao: DeviceEntityDao
    /**
     * Reassigned on every intent. Each request keeps its own copy for its async callback.
     */
    private lateinit var home: HomeBean

    override fun onCreate() {
        super.onCreate()
        deviceDao = DbManager.getDaoSession(this).deviceEntityDao
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // A missing extra throws here because of the non-null assertion, and a missing stored user
        // token below throws the same way.
        home = intent.getParcelableExtra<HomeBean>("extra")!!
        val requestHome = home
        val stateCall = RetrofitUtils.deviceApi.deviceStates(SPUtils.getInstance().getString("user_token")!!, DeviceSearch(
                "SH-COMPANY", home.deviceSn))
        stateCall.enqueue(RetrofitCallBack("states", object : ResponseCallBack {
            override fun onResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
                // Null data parses to null, and the loop is then skipped.
                val paramValues = gson.fromJson<ArrayList<ParamValue>>(data, object : TypeToken<ArrayList<ParamValue>>() {}.type)
                paramValues?.forEach {
                    updateDeviceState(it, requestHome)
                }
            }

            override fun onResponseError(tag: String?, code: Int, msg: String?) {
                LogUtils.error(msg)
            }
        }))
    }

    private fun updateDeviceState(param: ParamValue) = updateDeviceState(param, home)

    private fun updateDeviceState(param: ParamValue, target: HomeBean) {
        // Matches rows by the request's home id plus the parameter's st and si, so one ParamValue
        // updates every matching device.
        val devices = deviceDao.queryBuilder().where(DeviceEntityDao.Properties.HomeId.eq(target.homeId),
                DeviceEntityDao.Properties.St.eq(param.st),
                DeviceEntityDao.Properties.Si.eq(param.si)).list()
        devices?.forEach { d ->
            val paramMap = if (TextUtils.isEmpty(d.paramJson)) HashMap<Int, Any>()
            else
                gson.fromJson<HashMap<Int, Any>>(d.paramJson, ConfigData.paramType)
            // Merges one function value into the device's stored map: {1:0} with fn 1 and fv 1
            // becomes {1:1}, and fn 1 also copies fv into power.
            paramMap[param.fn] = param.fv
            d.paramJson = gson.toJson(paramMap)
            if (param.fn == 1) {
                d.power = param.fv
            }
        }
        if (devices != null) {
            deviceDao.saveInTx(devices)
            // More than one match for the same home, st and si is logged with the full rows, after
            // all of them have been saved.
            if (devices.size > 1) {
                LogUtils.error("设备重复：${gson.toJson(devices)}")
            }
        }
    }
}
