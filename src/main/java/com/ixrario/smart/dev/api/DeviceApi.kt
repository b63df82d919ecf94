/*
 * Retrofit endpoints for device detail, starring, updates, parameter lists, control, timers, state
 * queries and host MQ messages. Every method sends the token argument as the Authorization header
 * and posts its body through the configured converter, returning an unexecuted Call<Any>.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.DeviceControl2
import com.ixrario.smart.dev.api.request.DeviceSearch
import com.ixrario.smart.dev.api.request.DeviceSubControl
import com.ixrario.smart.dev.api.request.DeviceSubControl2
import com.ixrario.smart.dev.api.request.DeviceTimer
import com.ixrario.smart.dev.api.request.HostDownMq
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.request.SceneDel
import com.ixrario.smart.dev.api.request.UpdateParam
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * des : 设备接口
 */
interface DeviceApi {

    //查看设备信息
    @POST("device/detail")
    fun getDetail(
        @Header("Authorization") token: String,
        @Body deviceId: Long
    ): Call<Any>

    //设备星标
    @POST("device/star")
    fun starDevice(
        @Header("Authorization") token: String,
        @Body deviceId: Long
    ): Call<Any>

    //设备取消星标
    @POST("device/un-star")
    fun unStarDevice(
        @Header("Authorization") token: String,
        @Body deviceId: Long
    ): Call<Any>

    //设备修改
    @POST("device/update-info")
    fun updateDevice(
        @Header("Authorization") token: String,
        @Body updateDevice: UpdateParam
    ): Call<Any>

    //查询产品参数
    @POST("product/parameter-list")
    fun getDeviceParamList(@Header("Authorization") token: String,
                           @Body paramReq: ParamReq): Call<Any>

    /**
     * deviceControl2 posts DeviceControl2 to device/control, while deviceControl below uses
     * device/control/debug, so the unsuffixed method name is the one on the debug path.
     */
    @POST("device/control")
    fun deviceControl2(
        @Header("Authorization") token: String,
        @Body deviceControl: DeviceControl2
    ): Call<Any>

    /**
     * DeviceControl and DeviceControl2 are distinct body types, so callers must build the one that
     * matches the path.
     */
    @POST("device/control/debug")
    fun deviceControl(
        @Header("Authorization") token: String,
        @Body deviceControl: DeviceControl
    ): Call<Any>

    /**
     * Sub-device control follows the same split: deviceControlSub hits the debug path,
     * deviceControlSub2 the plain one.
     */
    @POST("device/control/sub/debug")
    fun deviceControlSub(
        @Header("Authorization") token: String,
        @Body deviceControl: DeviceSubControl
    ):
            Call<Any>

    @POST("device/control/sub")
    fun deviceControlSub2(
        @Header("Authorization") token: String,
        @Body deviceControl: DeviceSubControl2
    ):
            Call<Any>

    /**
     * The method name says add but the path is device/modify-timer.
     */
    @POST("device/modify-timer")
    fun addDeviceTimer(
        @Header("Authorization") token: String,
        @Body deviceTimer: DeviceTimer
    ):
            Call<Any>

    /**
     * Takes the device id as a bare Long body.
     */
    @POST("device/timer-list")
    fun getTimerList(
        @Header("Authorization") token: String,
        @Body deviceId: Long
    ):
            Call<Any>

    /**
     * Timer deletion reuses SceneDel as its body type.
     */
    @POST("device/delete-timer")
    fun deleteDeviceTimer(
        @Header("Authorization") token: String,
        @Body deviceDel: SceneDel
    ):
            Call<Any>

    /**
     * DeviceSearch body; the response is untyped like every call here.
     */
    @POST("device/states")
    fun deviceStates(
        @Header("Authorization") token: String,
        @Body deviceSearch: DeviceSearch
    ):
            Call<Any>


    //主机下发mq指令
    @POST("host/down/message")
    fun hostDown(
        @Header("Authorization") token: String,
        @Body downMq: HostDownMq
    ):
            Call<Any>

}
