/*
 * Retrofit endpoints for a home's rooms, habits, sun times, security entries, members, details and
 * gateways. Every method takes the token as its Authorization header and one body, either a
 * request object or a bare Long id, and returns an unexecuted Call<Any>. Several request bodies
 * reuse response-package types such as SecurityItem and GatewayItem.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smart.dev.api.request.AddMember
import com.ixrario.smart.dev.api.request.AddRoom
import com.ixrario.smart.dev.api.request.GatewayBack
import com.ixrario.smart.dev.api.request.HabitRange
import com.ixrario.smart.dev.api.request.UpdateHomeGps
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.api.response.SecuritySet
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * des : 家庭接口
 */
interface HomeApi {

    /**
     * The body is a single Long even though the parameter is named habitRange; getHabit below
     * takes a HabitRange object.
     */
    @POST("home/room-list")
    fun getHomeRoomList(
        @Header("Authorization") token: String,
        @Body habitRange: Long
    ):
            Call<Any>

    //获取智能习惯
    @POST("home/get-habit")
    fun getHabit(
        @Header("Authorization") token: String,
        @Body habitRange: HabitRange
    ):
            Call<Any>

    //启动习惯
    @POST("home/modify-habit")
    fun modifyHabit(
        @Header("Authorization") token: String,
        @Body habitRange: HabitRange
    ): Call<Any>

    /**
     * Lists the devices of one room by a Long id body.
     */
    @POST("home/room/device-list")
    fun roomDeviceList(
        @Header("Authorization") token: String,
        @Body roomId: Long
    ):
            Call<Any>

    //查询日出日落时间
    @POST("home/sun-time")
    fun getHomeSunTime(@Header("Authorization") token: String, @Body roomId: Long):
            Call<Any>

    /**
     * AddRoom body; updateRoom and removeRoom below take UpdateParam and a Long id respectively.
     */
    @POST("home/add-room")
    fun addRoom(
        @Header("Authorization") token: String,
        @Body addRoom: AddRoom
    ):
            Call<Any>

    /**
     * Security calls take a home id to list, a security id to read or delete, and SecurityItem or
     * SecuritySet to add or set.
     */
    @POST("home/security-list")
    fun getSecurityList(
        @Header("Authorization") token: String,
        @Body homeId: Long
    ):
            Call<Any>

    /**
     * A single security id is the whole body.
     */
    @POST("home/security-info")
    fun getSecurityInfo(
        @Header("Authorization") token: String,
        @Body securityId: Long
    ):
            Call<Any>

    @POST("home/add-security")
    fun addSecurity(
        @Header("Authorization") token: String,
        @Body securityItem: SecurityItem
    ):
            Call<Any>

    /**
     * SecuritySet, not SecurityItem, is the body here, so set and add send different shapes.
     */
    @POST("home/set-security")
    fun setSecurity(
        @Header("Authorization") token: String,
        @Body securityItem: SecuritySet
    ):
            Call<Any>

    @POST("home/delete-security")
    fun deleteSecurity(
        @Header("Authorization") token: String,
        @Body securityId: Long
    ):
            Call<Any>

    /**
     * UpdateParam is shared with updateRoom and with update calls in other interfaces; only the
     * path decides what is updated.
     */
    @POST("home/update-info")
    fun updateHomeInfo(
        @Header("Authorization") token: String,
        @Body updateParam: UpdateParam
    ):
            Call<Any>

    /**
     * 修改家庭经纬度
     */
    @POST("home/update-address")
    fun updateHomeAddress(
        @Header("Authorization") token: String,
        @Body updateHomeGps: UpdateHomeGps
    ):
            Call<Any>

    /**
        * 修改房间信息
     */
    @POST("home/update-room")
    fun updateRoom(
        @Header("Authorization") token: String,
        @Body updateRoom: UpdateParam
    ):
            Call<Any>

    //删除家庭成员
    @POST("home/remove-member")
    fun removeMember(
        @Header("Authorization") token: String,
        @Body memberId: Long
    ):
            Call<Any>

    //查询家庭成员
    @POST("home/member-list")
    fun getMemberList(
        @Header("Authorization") token: String,
        @Body homeId: Long
    ):
            Call<Any>

    //添加家庭成员
    @POST("home/add-member")
    fun addMember(
        @Header("Authorization") token: String,
        @Body addMember: AddMember
    ):
            Call<Any>

    /**
     * Posts to home/remove with a home id; removeMember uses a separate member id.
     */
    @POST("home/remove")
    fun removeHome(
        @Header("Authorization") token: String,
        @Body homeId: Long
    ):
            Call<Any>

    @POST("home/remove-room")
    fun removeRoom(
        @Header("Authorization") token: String,
        @Body roomId: Long
    ):
            Call<Any>

    /**
     * GatewayItem is the body for add, recover and clear; only the back call uses GatewayBack.
     */
    @POST("home/add-gateway")
    fun addGateway(
        @Header("Authorization") token: String,
        @Body gatewayAdd: GatewayItem
    ):
            Call<Any>

    @POST("home/gateway-recover")
    fun addGatewayRecover(
        @Header("Authorization") token: String,
        @Body gatewayAdd: GatewayItem
    ):
            Call<Any>

    /**
     * GatewayBack body posted to home/gateway-back.
     */
    @POST("home/gateway-back")
    fun addGatewayBack(
        @Header("Authorization") token: String,
        @Body gatewayAdd: GatewayBack
    ):
            Call<Any>

    @POST("home/gateway-clear")
    fun clearGatewayData(
        @Header("Authorization") token: String,
        @Body gatewayAdd: GatewayItem
    ):
            Call<Any>

    /**
     * Gateways are listed by a Long body named roomId.
     */
    @POST("home/gateway-list")
    fun getGatewayList(
        @Header("Authorization") token: String,
        @Body roomId: Long
    ):
            Call<Any>

    /**
     * Deletes by gateway id, unlike clearGatewayData, which sends a full GatewayItem.
     */
    @POST("home/delete-gateway")
    fun deleteGateway(
        @Header("Authorization") token: String,
        @Body gatewayId: Long
    ):
            Call<Any>
}
