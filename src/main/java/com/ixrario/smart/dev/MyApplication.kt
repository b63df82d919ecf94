/*
 * Application subclass that installs MultiDex before startup, exposes itself through a static
 * instance, tracks two stacks of activities that callers register and finish in bulk, and turns
 * locally stored home data into JSON. Each getHome* method opens a DAO session from DbManager,
 * loads rows for one homeId through HomeDbUtils, copies them into model objects and returns Gson
 * output. The static instance is assigned in onCreate, so reading it before that throws.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.dev.andserver.model.HomeDeviceItem
import com.ixrario.smart.dev.andserver.model.HomeProfile
import com.ixrario.smart.dev.andserver.model.HomeRoomItem
import com.ixrario.smart.dev.andserver.model.HomeScene
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.google.gson.Gson
import java.util.Stack
import kotlin.system.exitProcess

class MyApplication : Application() {

    companion object {
        /**
         * lateinit: reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this)
    }
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    private val activityStack = Stack<Activity?>()
    private val operaStream = Stack<Activity?>()

    /**
     * Null entries are accepted, and the same activity added twice is kept twice.
     */
    fun addStackActivity(context: Activity?) {
        activityStack.add(context)
    }

    fun addStreamActivity(context: Activity?) {
        operaStream.add(context)
    }

    /**
     * Finishes each registered activity but, unlike clearStackActivity, leaves operaStream's
     * entries in place.
     */
    fun clearStreamActivity() {
        for (activity in operaStream) {
            activity?.finish()
        }
    }

    fun clearStackActivity() {
        for (activity in activityStack) {
            activity?.finish()
        }
        activityStack.clear()
    }

    /**
     * Finishes the registered activities, then ends the process with status 0.
     */
    fun exitApplication() {
        clearStackActivity()
        exitProcess(0)
    }

    /**
     * 查询主机上报本地数据
     */
    fun getHomeProfile(homeId: Long): String {
        //查询设备
        val profile = HomeProfile()
        val mDeviceList = HomeDbUtils.getUploadDevices(DbManager.getDaoSession(this)
            .deviceEntityDao, homeId)
        val deviceList: MutableList<HomeDeviceItem> = ArrayList()
        for (deviceInfo in mDeviceList) {
            deviceList.add(HomeDeviceItem(deviceInfo))
        }
        profile.devices = deviceList
        //查询房间
        val roomList: MutableList<HomeRoomItem> = ArrayList()
        val mRoomList = HomeDbUtils.getUploadRooms(DbManager.getDaoSession(this)
            .roomEntityDao, homeId)
        // Rooms are read from the rooms field of the returned object, not from the object itself.
        for (roomEntity in mRoomList.rooms) {
            roomList.add(HomeRoomItem(roomEntity))
        }
        profile.rooms = roomList
        return Gson().toJson(profile)
    }


    /**
     * 查询主机场景数据
     */
    fun getHomeScenes(homeId: Long): String {
        //查询场景，type 为 0 的归入主机场景，其余归入视频场景
        val homeScene = HomeScene()
        val list = HomeDbUtils.getHomeScenes(DbManager.getDaoSession(this)
            .sceneEntityDao, homeId)
        // With a null list, the JSON holds HomeScene's initial scene lists unchanged.
        list?.let {
            for (task in list) {
                if (task.type == 0) {
                    homeScene.hostScenes.add(task.sceneData)
                } else {
                    homeScene.videoScenes.add(task.sceneData)
                }
            }
        }
        return Gson().toJson(homeScene)
    }


    /**
     * 查询主机面板数据
     */
    fun getHomePanels(homeId: Long): String {
        //查询面板
        val list = HomeDbUtils.getHomePanels(DbManager.getDaoSession(this)
            .panelJsonEntityDao, homeId)
        val datas = ArrayList<Any>()
        // A null list yields "[]"; otherwise each jsonData is added in the order the query returns
        // it.
        list?.let {
            for (entity in list) {
                datas.add(entity.jsonData)
            }
        }
        return Gson().toJson(datas)
    }

}
