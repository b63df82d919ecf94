/*
 * Retrofit endpoints for user accounts, file upload, homes and brand lookup. Calls that act for a
 * signed-in user take the token as the Authorization header, while the captcha, login, reset-pass,
 * city list, room icons, upload and brand list calls send none.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.request.AddHome
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.api.request.SearchBrand
import com.ixrario.smart.dev.api.request.UpdateInfo
import com.ixrario.smart.dev.api.request.UpdateMobile
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Relative paths here resolve against the base URL of the Retrofit instance that creates this
 * interface.
 */
interface HttpService {

    //获取验证码
    @POST("user/captcha")
    fun sendCaptcha(@Body captchaReq: CaptchaReq): Call<Any>
    /**
     * Takes the same AccountBean body as resetPass.
     */
    @POST("user/login-captcha")
    fun loginCaptcha(@Body account: AccountBean): Call<Any>

    //忘记密码
    @POST("user/reset-pass")
    fun resetPass(@Body account:AccountBean): Call<Any>

    //设置密码（需要账户登录）
    @POST("user/set-pass")
    fun setPass(@Header("Authorization") token: String, @Body account: AccountBean): Call<Any>

    //绑定手机
    @POST("user/bind-mobile")
    fun bindMobile(@Header("Authorization") token: String, @Body account: UpdateMobile): Call<Any>

    //解绑手机
    @POST("user/unbind-mobile")
    fun unbindMobile(@Header("Authorization") token: String, @Body account: AccountBean): Call<Any>

    //获取用户信息
    @GET("user/info")
    fun getUserInfo(@Header("Authorization") token: String): Call<Any>

    /**
     * UpdateInfo body under user/, the same type the engineer update call sends.
     */
    @POST("user/update-info")
    fun updateUserInfo(@Header("Authorization") token: String, @Body updateInfo: UpdateInfo): Call<Any>

    //上传文件
    @Multipart
    @POST("file/upload")
    fun uploadFile(
        @Part file: MultipartBody.Part?
    ): Call<Any>

    /**
     * GET with only a token, while DebugApi's variant posts a filter map to home/list-v2.
     */
    @GET("home/list")
    fun getHomeList(@Header("Authorization") token: String): Call<Any>

    /**
     * The city and room icon lookup lists need neither a token nor a body.
     */
    @GET("home/city-list")
    fun getCityList(): Call<Any>

    @GET("home/room-icons")
    fun getRoomIcons(): Call<Any>

    /**
     * GET with only the token; DebugApi posts a home id to the same home/profile path.
     */
    @GET("home/profile")
    fun getHomeProfile(@Header("Authorization") token: String): Call<Any>

    /**
     * 添加房屋
     */
    @POST("home/create")
    fun createHome(
        @Header("Authorization") token: String,
        @Body addHome: AddHome
    ):
            Call<Any>

    /**
     * 星标房间
     */

    @POST("home/star-room")
    fun starRoom(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

    /**
     * 取消房间星标
     */

    @POST("home/un-star-room")
    fun unStarRoom(@Header("Authorization") token: String, @Body homeId: Long): Call<Any>

    /**
     * 查询支持配网的品牌列表
     */
    @POST("gt-brand/brand-list")
    fun getBrandList(@Body st: SearchBrand): Call<Any>
}
