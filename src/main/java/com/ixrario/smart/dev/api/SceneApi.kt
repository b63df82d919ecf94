package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.AddAutoCond
import com.ixrario.smart.dev.api.request.AutoInfo
import com.ixrario.smart.dev.api.request.SceneDel
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SceneInfo
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SceneSubOpera
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.api.request.TimerReq
import com.ixrario.smart.dev.api.request.TimerSwitch
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.request.UpdateRoom

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 场景相关接口
 */
interface SceneApi {

    /**====================== 手动模式 ======================*/

    /**
     * 获取场景列表
     */
    @POST("scene/scene-list")
    fun sceneList(@Header("Authorization") token: String, @Body scene: SceneReq): Call<Any>

    /**
     * 场景收藏
     */
    @POST("scene/star")
    fun starScene(@Header("Authorization") token: String, @Body sceneId: Long): Call<Any>

    /**
     * 取消场景收藏
     */
    @POST("scene/un-star")
    fun unStarScene(@Header("Authorization") token: String, @Body sceneId: Long): Call<Any>

    /**
     * 添加场景
     */
    @POST("scene/scene-add")
    fun addScene(@Header("Authorization") token: String, @Body sceneInfo: SceneInfo): Call<Any>

    /**
     * 更新场景
     */
    @POST("scene/scene-update")
    fun updateSceneParam(@Header("Authorization") token: String, @Body updateParam: UpdateParam): Call<Any>

    /**
     * 更新场景房间
     */
    @POST("scene/update-room")
    fun updateSceneRoom(@Header("Authorization") token: String, @Body updateParam: UpdateRoom): Call<Any>

    /**
     * 场景更新设备
     */
    @POST("scene/update-device")
    fun updateSceneDevice(@Header("Authorization") token: String, @Body sceneInfo: SceneInfo): Call<Any>

    /**
     * 定时执行场景
     */
    @POST("scene/update-timer")
    fun updateSceneTimer(@Header("Authorization") token: String, @Body sceneInfo: SceneInfo): Call<Any>

    /**
     * 场景详情
     */
    @POST("scene/scene-detail")
    fun getSceneDetail(@Header("Authorization") token: String, @Body sceneId: Long): Call<Any>

    /**
     * 删除场景
     */
    @POST("scene/delete")
    fun deleteScene(@Header("Authorization") token: String, @Body sceneDel: SceneDel): Call<Any>

    /**
     * 场景下发主机
     */
    @POST("scene/scene-to-host")
    fun sceneToHost(@Header("Authorization") token: String, @Body sceneDel: SceneExecute): Call<Any>

    /**
     * 场景执行
     */
    @POST("scene/execute")
    fun executeScene(@Header("Authorization") token: String, @Body sceneDel: SceneDel): Call<Any>

    /**
     * 面板执行场景
     */
    @POST("scene/execute/addr-channel")
    fun executePanelScene(@Header("Authorization") token: String, @Body scene: SceneExecute): Call<Any>

    /**
     * 删除场景子设备
     */
    @POST("scene/delete-sub")
    fun deleteSceneSub(@Header("Authorization") token: String, @Body sceneDel: SceneSubOpera): Call<Any>

    /**
     * 定时列表
     */
    @POST("timer/list")
    fun getSchedule(@Header("Authorization") token: String, @Body timerReq: TimerReq): Call<Any>

    /**
     * 定时器开关
     */
    @POST("scene/timer/switch")
    fun timerSwitch(@Header("Authorization") token: String, @Body timerSwitch: TimerSwitch): Call<Any>

    /**
     * 今日日程
     */
    @POST("timer/today-schedule")
    fun todaySchedule(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

    /**
     * 添加智能场景
     */
    @POST("scene/add-smart-scene")
    fun addSmartScene(@Header("Authorization") token: String, @Body sceneInfo: SmartSceneInfo): Call<Any>

    /**
     * 更新智能场景
     */
    @POST("scene/smart-scene-update")
    fun updateSmartSceneParam(@Header("Authorization") token: String, @Body updateParam: UpdateParam): Call<Any>

    /**
     * 智能场景列表
     */
    @POST("scene/smart-scene-all")
    fun smartSceneList(@Header("Authorization") token: String, @Body scene: SceneReq): Call<Any>

    /**
     * 智能场景详情
     */
    @POST("scene/smart-scene-detail")
    fun getSmartSceneDetail(@Header("Authorization") token: String, @Body sceneId: Long): Call<Any>

    /**
     * 删除智能场景子设备
     */
    @POST("scene/delete-smart-sub")
    fun deleteSmartSceneSub(@Header("Authorization") token: String, @Body scene: SceneSubOpera): Call<Any>

    /**
     * 显示智能场景子设备
     */
    @POST("scene/show-smart-sub")
    fun showSmartSceneSub(@Header("Authorization") token: String, @Body scene: SceneSubOpera): Call<Any>

    /**
     * 隐藏智能场景子设备
     */
    @POST("scene/hide-smart-sub")
    fun hideSmartSceneSub(@Header("Authorization") token: String, @Body scene: SceneSubOpera): Call<Any>


    /**
     * 删除智能场景
     */
    @POST("scene/delete-smart")
    fun deleteSmartScene(@Header("Authorization") token: String, @Body scene: SceneExecute): Call<Any>


    /**====================== 自动模式 ======================*/

    /**
     * 自动模式列表
     */
    @POST("scene/auto-list")
    fun autoList(@Header("Authorization") token: String, @Body scene: SceneReq): Call<Any>

    /**
     * 自动添加
     */
    @POST("scene/auto-add")
    fun addAuto(@Header("Authorization") token: String, @Body autoInfo: AutoInfo): Call<Any>

    /**
     * 自动模式执行开关
     */
    @POST("scene/auto-effect-set")
    fun setAutoEffect(@Header("Authorization") token: String, @Body autoInfo: AutoInfo): Call<Any>

    /**
     * 自动模式下发主机
     */
    @POST("scene/auto-to-host")
    fun autoToHost(@Header("Authorization") token: String, @Body autoInfo: AutoInfo): Call<Any>

    /**
     * 更新自动模式
     */
    @POST("scene/auto-update")
    fun updateAutoParam(@Header("Authorization") token: String, @Body updateParam: UpdateParam): Call<Any>

    /**
     * 更新自动模式设备
     */
    @POST("scene/update-auto-device")
    fun updateAutoDevice(@Header("Authorization") token: String, @Body autoInfo: AutoInfo): Call<Any>

    /**
     * 删除自动
     */
    @POST("scene/auto-delete")
    fun deleteAuto(@Header("Authorization") token: String, @Body autoInfo: AutoInfo): Call<Any>

    /**
     * 移除自动设备
     */
    @POST("scene/remove-auto-device")
    fun removeAutoDevice(@Header("Authorization") token: String, @Body autoId: Long): Call<Any>

    /**
     * 自动模式详情
     */
    @POST("scene/auto-detail")
    fun getAutoDetail(@Header("Authorization") token: String, @Body autoId: Long): Call<Any>

    /**
     * 添加自动模式条件
     */
    @POST("scene/auto-add-condition")
    fun addAutoCondition(@Header("Authorization") token: String, @Body addAutoCond: AddAutoCond): Call<Any>

    /**
     * 移除自动模式条件
     */
    @POST("scene/auto-remove-condition")
    fun removeAutoCondition(@Header("Authorization") token: String, @Body conditionId: Long): Call<Any>

    /**
     * 自动模式收藏
     */
    @POST("scene/star-auto")
    fun starAuto(@Header("Authorization") token: String, @Body autoId: Long): Call<Any>

    /**
     * 自动模式取消收藏
     */
    @POST("scene/un-star-auto")
    fun unStarAuto(@Header("Authorization") token: String, @Body autoId: Long): Call<Any>
}
