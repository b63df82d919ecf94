/*
 * Replaces the device serial linked to the saved home record: it loads that record from SPUtils,
 * shows its current serial, and takes a new ID that is typed in, scanned as a QR code, or picked
 * from hosts found on the local network. One click listener handles the confirm button, the scan
 * icon and the discovery button. Discovery tries UDP first and falls back to SSDP only when UDP
 * finds nothing. Either path ends in a list, and picking an entry fills the ID field. On confirm,
 * the old and new serials are sent with the stored token under the tag "create". When that call
 * succeeds, the new serial is saved locally, RESULT_OK is returned and the activity closes.
 */
package com.ixrario.smart.dev.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ixrario.host.ssdp.HostIpSn
import com.ixrario.host.ssdp.SsdpDiscovery
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.UpdateHomeSn
import com.ixrario.smart.dev.api.response.AreaNode
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.ixrario.smart.dev.utils.UdpDiscoveryUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils

import kotlinx.android.synthetic.main.activity_home_snw.*

/**
 * 更换房屋设备
 */
class HomeSnwActivity : BaseActivity() {

    // The synthetic deviceId is hidden by Context.getDeviceId() (API 34), so the view is found here.
    private val deviceId: EditText @JvmName("deviceIdView") get() = findViewById(R.id.deviceId)

    private var areaNode: AreaNode? = null
    private var province: String? = null
    private var city: String? = null
    private var area: String? = null
    // Request codes that tie the permission callback and the scanner result back to the requests
    // made in the click listener.
    private val requestCamera = 1
    private val requestQrCode = 2
    // Set in setLayout before any listener can run, so later reads always find it set.
    private lateinit var homeInfo: HomeBean


    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home_snw)
        setNavTitle("更换房屋设备", true)
        setNavRight("确定", listener)
        setNavIcon(R.mipmap.ic_scan, listener)
        val homeDefault = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        // Needs a saved home_info record; if none is stored, the !! throws and the activity does
        // not open.
        homeInfo = homeDefault!!
        homeNo.text = homeInfo.deviceSn
    }

    override fun addViewListener() {
        discoveryHost.setOnClickListener(listener)
    }

    override fun showInitData() {

    }

    // Hides the keyboard first, then picks the action by comparing the clicked view's id with each
    // known view's id.
    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this@HomeSnwActivity, currentFocus)
        when {
            it.id == findViewById<TextView>(R.id.navRight).id -> {
                if (TextUtils.isEmpty(deviceId.text)) {
                    toast("请填写新设备ID")
                    return@OnClickListener
                }
                createHome(homeNo.text.toString(), deviceId.text.toString())
            }
            it.id == findViewById<ImageButton>(R.id.navIcon).id -> {
                // Without camera permission it only asks for it, and onRequestPermissionsResult
                // starts the scanner once the permission is granted.
                if (ContextCompat.checkSelfPermission(this@HomeSnwActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@HomeSnwActivity, arrayOf(Manifest.permission.CAMERA), requestCamera)
                } else {
                    startActivityForResult(Intent(this@HomeSnwActivity, DecoderActivity::class.java), requestQrCode)
                }
            }
            it.id == discoveryHost.id -> {
                // An empty local IP is taken to mean there is no Wi-Fi link, so discovery is not
                // started.
                if (TextUtils.isEmpty(CommonUtils.getLocalIpAddress())) {
                    toast("请检测Wifi连接")
                } else {
                    // The loading indicator stays up until one of the discovery listeners closes
                    // it.
                    showLoading()
                    UdpDiscoveryUtils().discoveryHost(udpListener)
                }
            }
        }
    }

    private fun createHome(old: String, s: String) {
        showLoading()
        // If no token is stored, the let block is skipped and null is passed to enqueueCall in
        // place of a call.
        enqueueCall(SPUtils.getInstance()?.getString("user_token")?.let {
            RetrofitUtils.debugApi.updateHomeSn(it, UpdateHomeSn(homeInfo.homeId, old, s))
        }, "create")
    }


    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "create" -> {
                dismissLoading()
                toast(msg)
                // The serial is read from the field at response time and saved, so the next read
                // of home_info returns the new value.
                homeInfo.deviceSn = deviceId.text.toString()
                SPUtils.getInstance().setJsonInfo("home_info", homeInfo)
                this.setResult(Activity.RESULT_OK)
                this.finish()
            }
        }
    }

    // On failure it only closes the loading indicator, and the entered ID is kept for another try.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful scanner result that carries data is used, and a missing "result" extra
        // leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == requestQrCode && data != null) {
            // 处理扫描结果（在界面上显示）
            val result = data.getStringExtra("result")
            result?.let {
                deviceId.setText(result)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Starts false when the grant array is empty, for example when the dialog is cancelled,
        // and becomes false if any entry is denied; for example [GRANTED] gives true and [] gives
        // false.
        var flag = grantResults.isNotEmpty()
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                flag = false
            }
        }
        if (requestCode == requestCamera) {
            if (flag) {
                startActivityForResult(Intent(this, DecoderActivity::class.java), requestQrCode)
            } else {
                toast("获取相机权限失败")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /********************************************UDP发现设备************************************************/
    internal val discoveryListener = object : SsdpDiscovery.MultiDiscoveryListener {
        override fun discoveryComplete(hosts: MutableList<HostIpSn>) {
            // Callbacks that arrive after the activity is destroyed are dropped, so no dialog is
            // opened on a dead window.
            if (isDestroyed) {
                return
            }
            runOnUiThread {
                dismissLoading()
                if (hosts.isEmpty()) {
                    toast("未发现小主机")
                    return@runOnUiThread
                }
                MenuListDialog<HostIpSn>(this@HomeSnwActivity).setMenuItems(hosts) { value, _ ->
                    deviceId.setText(value.sn)
                }.show()
            }
        }

    }

    // First stage of discovery; on a non-empty result it shows the hosts itself.
    private val udpListener = object : UdpDiscoveryUtils.MultiDiscoveryListener {
        override fun discoveryComplete(hosts: MutableList<HostIpSn>) {
            if (isDestroyed) {
                return
            }
            runOnUiThread {
                if (hosts.isEmpty()) {
                    // No UDP hosts found, so SSDP is tried and the loading indicator is left for
                    // discoveryListener to close.
                    SsdpDiscovery().discoveryHost(this@HomeSnwActivity, CommonUtils.getLocalIpAddress()!!, discoveryListener)
                } else {
                    dismissLoading()
                    MenuListDialog<HostIpSn>(this@HomeSnwActivity).setMenuItems(hosts) { value, _ ->
                        deviceId.setText(value.sn)
                    }.show()
                }
            }
        }
    }
}
