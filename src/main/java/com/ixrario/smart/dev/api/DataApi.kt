/*
 * Retrofit declarations for shared lookup data: area, product, product type and icon lists, plus
 * the latest app version. Calls are built lazily, and only getLastVersion sends an Authorization
 * header.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.ApkView
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface DataApi {

    @GET("data/area-list")
    fun getAreaList(): Call<Any>


    @GET("product/data")
    fun getProductData(): Call<Any>

    @GET("product/list")
    fun getProductList(): Call<Any>

    @POST("product/type/list")
    fun getProductTypeList(): Call<Any>

    /**
     * The type argument is substituted into the path, URL-encoded.
     */
    @GET("data/icon/{type}")
    fun iconList(@Path("type") type: String): Call<Any>

    //获取最新安装包版本
    @POST("app/version")
    fun getLastVersion(@Header("Authorization") token: String, @Body apkView: ApkView): Call<Any>

}
