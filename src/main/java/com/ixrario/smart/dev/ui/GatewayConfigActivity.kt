/*
 * Lets the user manage one gateway, which arrives as the "extra" parcelable: a tabbed pager shows
 * its pages, the nav add button opens the add screen for the selected tab, and the right button
 * uploads the gateway's stored devices. Each request carries a tag, and both response callbacks
 * route on it. An "upload" reply, success or error, stores the upload time and then fetches the
 * home's device list. That list comes back under "device", is saved to the database, and the
 * screen then closes.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.GatewayDevices
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.ui.adapter.GatewayTabPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class GatewayConfigActivity : BaseActivity() {

    /**
     * Set once in setLayout from the launching intent and passed on unchanged to both add screens.
     */
    lateinit var gateway: GatewayItem
    private lateinit var deviceEntityDao: DeviceEntityDao
    /**
     * Read from preferences; its homeId scopes both the upload and the device refresh.
     */
    private lateinit var homeInfo: HomeBean

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_list)
        // Both this extra and the stored home info are required; if either is missing, the !!
        // throws and the screen fails to open.
        gateway = intent.getParcelableExtra("extra")!!
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        setNavTitle(gateway.gatewayName, true)
        findViewById<ViewPager>(R.id.messagePager).adapter = GatewayTabPageAdapter(supportFragmentManager)
        // The listener reads the selected position from this indicator to choose which add screen
        // to open.
        findViewById<TabLayout>(R.id.messageIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("上传", listener)
    }

    // The add button opens the screen matching the selected tab; the right button uploads.
    private val listener = View.OnClickListener {
        when (it.id) {
            // Positions other than 0 and 1 fall into the empty branch, so the add button does
            // nothing on any other tab.
            findViewById<ImageButton>(R.id.navIcon).id -> when (findViewById<TabLayout>(R.id.messageIndicator).selectedTabPosition) {
                0 -> {
                    val intent = Intent(this, GatewayDeviceAddActivity::class.java)
                    intent.putExtra("extra", gateway)
                    startActivity(intent)
                }
                1 -> {
                    val intent = Intent(this, GatewayGroupAddActivity::class.java)
                    intent.putExtra("extra", gateway)
                    startActivity(intent)
                }
                else -> {
                }
            }
            findViewById<TextView>(R.id.navRight).id -> uploadDevices()
        }
    }

    private fun uploadDevices() {
        // Devices are gathered from the local database for this home and gateway; gateway.id must
        // be non-null here and in the request below.
        val devices = HomeDbUtils.getUploadGatewayDevices(deviceEntityDao, homeInfo.homeId, gateway.id!!)
        val token = SPUtils.getInstance().getString("user_token")
        enqueueCall(token?.let { RetrofitUtils.debugApi.uploadGatewayDevice(it, GatewayDevices(homeInfo.homeId, gateway.id!!, devices)) }, "upload")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "upload" -> {
                toast("上传成功")
                // Stored together with the refresh below, so the reply to that refresh arrives
                // under the "device" tag.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
            "device" -> {
                // Gson returns null for a null element, so nothing is saved in that case, yet the
                // screen still finishes.
                val devices: ArrayList<HomeDeviceInfo>? = gson.fromJson(data, object : TypeToken<ArrayList<HomeDeviceInfo>>() {}.type)
                if (devices != null) {
                    LogUtils.error("下载：${devices.size}")
                    LogUtils.error(gson.toJson(devices))
                    HomeDbUtils.saveDeviceData(deviceEntityDao, homeInfo.homeId, devices)
                }
                // The screen closes only after a device reply; a failed device fetch has no branch
                // in onApiResponseError, so the screen stays open.
                finish()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "upload" -> {
                // A failed upload still stores the time and refreshes, just as on success, but
                // without the toast.
                SPUtils.getInstance().setLong("device_upload", System.currentTimeMillis())
                refreshDeviceData()
            }
        }
    }

    private fun refreshDeviceData() {
        val token = SPUtils.getInstance().getString("user_token")
        enqueueCall(token?.let { RetrofitUtils.debugApi.homeDeviceList(it, homeInfo.homeId) }, "device")
    }

}
