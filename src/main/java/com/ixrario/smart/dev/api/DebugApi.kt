/*
 * Retrofit endpoints for engineer accounts, homes, panels, scenes, port configs and uploads of
 * host data. Each method returns an unexecuted Call<Any>, so callers run it and inspect an untyped
 * body. Apart from the captcha, login and reset-pass calls, each sends the token argument
 * unchanged as the Authorization header, so any scheme prefix must already be in it. Bare Long
 * bodies go to the configured converter as a single value rather than wrapped in an object.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.request.AddHomeDevice
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.api.request.DeviceClear
import com.ixrario.smart.dev.api.request.GatewayDevices
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HomePortConfig
import com.ixrario.smart.dev.api.request.HomeTransfer
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.api.request.KeyPanel
import com.ixrario.smart.dev.api.request.PanelKeyConfig
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SceneSubOpera
import com.ixrario.smart.dev.api.request.UpdateHomeSn
import com.ixrario.smart.dev.api.request.UpdateInfo
import com.ixrario.smart.dev.api.request.UpdateMobile
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.request.UploadRoomData
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * des : 调试接口
 */
interface DebugApi {

    /**
     * Sent without a token, like the two login calls and resetPass below.
     */
    @POST("engineer/captcha")
    fun sendCaptcha(@Body captchaReq: CaptchaReq): Call<Any>

    @POST("engineer/login-captcha")
    fun loginCaptcha(@Body account: AccountBean): Call<Any>

    /**
     * loginPass and loginCaptcha share AccountBean as the body and differ only by path.
     */
    @POST("engineer/login")
    fun loginPass(@Body account: AccountBean): Call<Any>

    /**
     * resetPass reuses AccountBean and needs no token, unlike setPass below.
     */
    @POST("engineer/reset-pass")
    fun resetPass(@Body account: AccountBean): Call<Any>

    //设置密码（需要账户登录）
    @POST("engineer/set-pass")
    fun setPass(@Header("Authorization") token: String, @Body account: AccountBean): Call<Any>

    //绑定手机（需要账户登录）
    @POST("engineer/bind-mobile")
    fun bindMobile(
        @Header("Authorization") token: String,
        @Body account: UpdateMobile
    ): Call<Any>

    /**
     * cancelMobile posts to engineer/cancel with the same AccountBean body that unbindMobile
     * sends.
     */
    @POST("engineer/cancel")
    fun cancelMobile(
        @Header("Authorization") token: String,
        @Body account: AccountBean
    ): Call<Any>

    //获取用户信息
    @GET("engineer/info")
    fun getUserInfo(@Header("Authorization") token: String): Call<Any>

    //更新用户信息
    @POST("engineer/update-info")
    fun updateUserInfo(
        @Header("Authorization") token: String,
        @Body updateInfo: UpdateInfo
    ): Call<Any>

    //解除手机号绑定
    @POST("engineer/unbind-mobile")
    fun unbindMobile(
        @Header("Authorization") token: String,
        @Body account: AccountBean
    ): Call<Any>

    @POST("home/list-v2")
    fun getHomeList(@Header("Authorization") token: String, @Body text: Map<String, @JvmSuppressWildcards Any>):
            Call<Any>

    /**
     * 添加房屋
     */
    @POST("home/create")
    fun createHome(
        @Header("Authorization") token: String,
        @Body createHome: HomeBean
    ):
            Call<Any>

    /**
     * The body is UpdateHomeSn; only the path and body type separate it from createHome.
     */
    @POST("home/update-sn")
    fun updateHomeSn(
        @Header("Authorization") token: String,
        @Body createHome: UpdateHomeSn
    ):
            Call<Any>


    /**
     * The body is a single Long, although the parameter is named createHome.
     */
    @POST("home/delete")
    fun deleteHome(
        @Header("Authorization") token: String,
        @Body createHome: Long
    ):
            Call<Any>

    /**
     *获取房间信息
     */
    @POST("home/profile")
    fun getHomeProfile(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

     /**
     *迁移家庭
     */
    @POST("home/transfer")
    fun transferHome(@Header("Authorization") token: String, @Body homeTransfer: HomeTransfer): Call<Any>

    /**
     * Takes one device id as a Long; clearSubDevice and clearHomeDevice below clear in bulk
     * instead.
     */
    @POST("home/delete-device")
    fun deleteRoomDevice(
        @Header("Authorization") token: String,
        @Body deviceId: Long
    ):
            Call<Any>

    /**
     * Bulk variant taking a DeviceClear object, while clearHomeDevice sends only the home id.
     */
    @POST("home/clear/sub-devices")
    fun clearSubDevice(
        @Header("Authorization") token: String,
        @Body devices: DeviceClear
    ):
            Call<Any>

    /**
     * Only the home id is sent; no device list goes with it.
     */
    @POST("home/clear/devices")
    fun clearHomeDevice(
        @Header("Authorization") token: String,
        @Body homeId: Long
    ):
            Call<Any>

    /**
     * AddHomeDevice body; deleteRoomDevice is its counterpart by id.
     */
    @POST("home/add-device")
    fun addRoomDevice(
        @Header("Authorization") token: String,
        @Body addHomeDevice: AddHomeDevice
    ):
            Call<Any>

    //上传多个界面
    @POST("home/add-panels")
    fun addPanels(
        @Header("Authorization") token: String,
        @Body panels: ArrayList<KeyPanel>
    ):
            Call<Any>

    //上传一个界面
    @POST("home/add-panel")
    fun addPanel(
        @Header("Authorization") token: String,
        @Body panels: KeyPanel
    ):
            Call<Any>

    /**
     * Body is the home id; panel-info and key-configs below take a panel id instead.
     */
    @POST("home/panel-list")
    fun getPanels(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

    @POST("home/panel-info")
    fun getPanelInfo(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    /**
     * Same Long panel id body as getPanelInfo; only the path differs.
     */
    @POST("home/panel/key-configs")
    fun getPanelKeys(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    /**
     * Unlike its neighbours, takes a SceneReq object rather than a bare id.
     */
    @POST("home/panel/key-scenes")
    fun getPanelKeyScenes(@Header("Authorization") token: String, @Body req: SceneReq): Call<Any>

    /**
     * Shares the ArrayList<PanelKeyConfig> body with addPanelConfigs; the two differ only in path,
     * add-config/key versus add-config.
     */
    @POST("home/panel/add-config/key")
    fun addPanelKeyConfigs(
        @Header("Authorization") token: String,
        @Body configs: ArrayList<PanelKeyConfig>
    ): Call<Any>

    //下发场景到面板
    @POST("home/panel/add-config")
    fun addPanelConfigs(
        @Header("Authorization") token: String,
        @Body configs: ArrayList<PanelKeyConfig>
    ): Call<Any>

    //删除面板
    @POST("home/delete-panel")
    fun deletePanel(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    //获取面板配置下发
    @POST("home/panel/down-config")
    fun downPanelConfig(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    //删除多个面板
    @POST("home/delete-panels")
    fun deletePanels(@Header("Authorization") token: String, @Body panelIds: HashSet<Long>): Call<Any>

    //设置场景展示到面板
    @POST("home/panel/scene-show")
    fun showKeyScene(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    //取消多个场景展示隐藏
    @POST("home/panel/scene-show-sub")
    fun showKeySceneSub(@Header("Authorization") token: String, @Body panelId: SceneSubOpera): Call<Any>

    //取消多场景展示隐藏
    @POST("home/panel/scene-hide-sub")
    fun hideKeySceneSub(@Header("Authorization") token: String, @Body panelId: SceneSubOpera): Call<Any>

    //取消场景展示隐藏
    @POST("home/panel/scene-hide")
    fun hideKeyScene(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    //获取主机协议配置
    @POST("home/port/get-config")
    fun getPortConfig(@Header("Authorization") token: String, @Body panelId: Long): Call<Any>

    //协议配置下发
    @POST("home/port/add-config")
    fun addPortConfig(
        @Header("Authorization") token: String,
        @Body portConfig: HomePortConfig
    ): Call<Any>


    //更新面板信息
    @POST("home/panel/update-info")
    fun updatePanelInfo(@Header("Authorization") token: String, @Body updateParam: UpdateParam): Call<Any>

    /**
     * Home id as a Long body; uploadHomeDevice below sends a list of HomeDeviceInfo to a separate
     * upload path.
     */
    @POST("home/device-list")
    fun homeDeviceList(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

    //上传主机数据
    @POST("home/upload/devices")
    fun uploadHomeDevice(
        @Header("Authorization") token: String,
        @Body devices: MutableList<HomeDeviceInfo>
    ):
            Call<Any>

    //上传虚拟网关数据
    @POST("home/upload/gateway-devices")
    fun uploadGatewayDevice(
        @Header("Authorization") token: String,
        @Body devices: GatewayDevices
    ):
            Call<Any>

    // 上传房间信息
    @POST("home/upload/rooms")
    fun uploadHomeRoom(
        @Header("Authorization") token: String,
        @Body devices: UploadRoomData
    ):
            Call<Any>

    /**
     * HostCmd is posted to home/host/cmd, and the response body stays untyped like every other
     * call here.
     */
    @POST("home/host/cmd")
    fun uploadHostCmd(
        @Header("Authorization") token: String,
        @Body hostCmd: HostCmd
    ):
            Call<Any>
}
