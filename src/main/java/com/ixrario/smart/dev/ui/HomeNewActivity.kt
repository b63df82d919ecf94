/*
 * Collects the data for a new house and submits it: a typed house number, a device serial that is
 * typed, scanned from a QR code or picked from hosts found on the local network, and a province,
 * city and area chosen from a list fetched at startup. showInitData requests the area list under
 * the tag "areas", and onApiResponseSuccess fills areaData, which the area dialog needs before it
 * can open. One shared click listener handles the confirm button, the scan icon, the area field
 * and the discovery field. Host discovery tries UDP first and falls back to SSDP when UDP finds
 * nothing, and either result lets the user pick a host whose serial fills the device field. The
 * create call is tagged "create" and closes the screen on success.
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
import com.ixrario.smart.dev.api.response.AreaNode
import com.ixrario.smart.dev.model.AddressInfo
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.AreaPickDialog
import com.ixrario.smart.dev.ui.widget.AreaPickListener
import com.ixrario.smart.dev.utils.SPUtils
import com.ixrario.smart.dev.utils.UdpDiscoveryUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils

import retrofit2.Call

/**
 * 创建新的房屋
 */
class HomeNewActivity : BaseActivity() {

    /**
     * Request codes: requestCamera pairs with the permission request handled in
     * onRequestPermissionsResult, and requestQrCode pairs with the scanner result handled in
     * onActivityResult.
     */
    internal val requestCamera = 1
    internal val requestQrCode = 2
    private val requestArea = 3
    /**
     * These three are set together with areaNode, and only in the area dialog callback, so once
     * areaNode is initialized they are too; createHome relies on that.
     */
    internal lateinit var province: String
    internal lateinit var city: String
    internal lateinit var area: String
    internal lateinit var areaNode: AreaNode
    /**
     * Filled only from the "areas" response; while it is empty the area dialog does not open.
     */
    internal var areaData: ArrayList<AreaNode> = ArrayList()

    /**
     * Dispatches on the view id for every clickable element; the soft keyboard is hidden first so
     * it does not cover the dialogs and toasts that follow.
     */
    private val listener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            CommonUtils.hideSoftInput(this@HomeNewActivity, currentFocus)
            when (view.id) {
                // Confirm checks the house number, then the device ID, then the area, in that
                // order, and reports only the first missing one.
                findViewById<TextView>(R.id.navRight).id -> {
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.homeNo).text)) {
                        toast("请输入房屋编号")
                        return
                    }
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.deviceId).text)) {
                        toast("请填写设备ID")
                        return
                    }
                    // Because areaNode is lateinit, the isInitialized check is the only way to
                    // tell whether an area has been picked.
                    if (!this@HomeNewActivity::areaNode.isInitialized) {
                        toast("请选择行政区域")
                        return
                    }
                    val no = findViewById<EditText>(R.id.homeNo).text.toString()
                    val sn = findViewById<EditText>(R.id.deviceId).text.toString()
                    createHome(no, sn)
                }
                findViewById<ImageButton>(R.id.navIcon).id -> {
                    // Without camera permission the scanner is not opened here;
                    // onRequestPermissionsResult starts it if the user grants access.
                    if (ContextCompat.checkSelfPermission(this@HomeNewActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@HomeNewActivity, arrayOf(Manifest.permission.CAMERA), requestCamera)
                    } else {
                        startActivityForResult(Intent(this@HomeNewActivity, DecoderActivity::class.java), requestQrCode)
                    }
                }
                findViewById<TextView>(R.id.homeArea).id -> {
                    if (areaData.isNotEmpty()) {
                        AreaPickDialog(this@HomeNewActivity, areaData, object : AreaPickListener {
                            override fun onAreaPick(p: AreaNode, c: AreaNode, a: AreaNode) {
                                // The label joins the three names with a middle dot, so p "A", c
                                // "B" and a "C" give "A·B·C"; only the innermost node is kept, and
                                // its lat and lon go into the create request.
                                findViewById<TextView>(R.id.homeArea).text = p.name + "·" + c.name + "·" + a.name
                                province = p.name
                                city = c.name
                                area = a.name
                                areaNode = a
                            }
                        }).show()
                    } else {
                        toast("获取区域数据失败")
                    }
                }
                findViewById<TextView>(R.id.discoveryHost).id -> {
                    // An empty local IP is treated as no Wi-Fi, and this check guards the !! on
                    // the same address when it is later passed to SSDP.
                    if (TextUtils.isEmpty(CommonUtils.getLocalIpAddress())) {
                        toast("请检测Wifi连接")
                    } else {
                        // The loading indicator stays up through both discovery stages and is
                        // dismissed by whichever listener ends the search.
                        showLoading()
                        UdpDiscoveryUtils().discoveryHost(udpListener)
                    }
                }
            }
        }
    }

    // UDP发现主机
    private val udpListener: UdpDiscoveryUtils.MultiDiscoveryListener = object : UdpDiscoveryUtils.MultiDiscoveryListener{
        // The result is moved onto the UI thread with runOnUiThread, and a destroyed activity
        // ignores it.
        override fun discoveryComplete(hosts: MutableList<HostIpSn>) {
            if (isDestroyed) {
                return
        }
            runOnUiThread {
                // An empty UDP result keeps the loading indicator showing and hands over to SSDP,
                // whose listener dismisses it.
                if (hosts.isEmpty()) {
                    // UDP发现主机失败，通过SSDP发现主机
                    SsdpDiscovery().discoveryHost(this@HomeNewActivity, CommonUtils.getLocalIpAddress()!!, discoveryListener)
                    return@runOnUiThread
                }
                dismissLoading()
                MenuListDialog<HostIpSn>(this@HomeNewActivity).setMenuItems(hosts, object : MenuListDialog.OnMenuItemClickedListener<HostIpSn> {
                    override fun menuItemClicked(value: HostIpSn, position: Int) {
                        // Choosing a host only fills in its serial; the user still has to confirm
                        // with the nav button.
                        findViewById<EditText>(R.id.deviceId).setText(value.sn)
                    }
                }).show()
            }
        }
    }

    // SSDP发现主机
    private val discoveryListener: SsdpDiscovery.MultiDiscoveryListener = object : SsdpDiscovery.MultiDiscoveryListener {
        override fun discoveryComplete(hosts: MutableList<HostIpSn>) {
            if (isDestroyed) {
                return
        }
            runOnUiThread {
                dismissLoading()
                // Reaching this point means both discovery methods found nothing, so the user is
                // told that no host was found.
                if (hosts.isEmpty()) {
                    toast("未发现小主机")
                    return@runOnUiThread
                }
                MenuListDialog<HostIpSn>(this@HomeNewActivity).setMenuItems(hosts, object : MenuListDialog.OnMenuItemClickedListener<HostIpSn> {
                    override fun menuItemClicked(value: HostIpSn, position: Int) {
                        findViewById<EditText>(R.id.deviceId).setText(value.sn)
                    }
                }).show()
            }
        }
    }

    /**
     * The confirm button and the scan icon get the shared listener here; the area and discovery
     * fields get it in addViewListener.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home_new)
        setNavTitle("创建房屋", true)
        setNavRight("确定", listener)
        setNavIcon(R.mipmap.ic_scan, listener)
    }

    override fun showInitData() {
        // The response arrives in onApiResponseSuccess under the tag "areas".
        enqueueCall(RetrofitUtils.dataApi.getAreaList(), "areas")
    }

    override fun addViewListener() {
        findViewById<TextView>(R.id.homeArea).setOnClickListener(listener)
        findViewById<TextView>(R.id.discoveryHost).setOnClickListener(listener)
    }

    /**
     * Called only after the confirm checks pass, so province, city, area and areaNode are all set.
     * The request carries 0 as its first field, followed by the entered number and serial, the
     * three area names and the chosen area's lat and lon.
     */
    internal fun createHome(no: String, sn: String) {
        showLoading()
        val preference = SPUtils.getInstance()
        // The token is read only when preferences exist; without a token no request is built, and
        // call stays null when it reaches enqueueCall.
        val userToken = preference?.getString("user_token")
        var call: Call<Any>? = null
        if (preference != null && userToken != null) {
            call = RetrofitUtils.debugApi.createHome(userToken, HomeBean(
                    0,
                    no,
                    sn,
                    province,
                    city,
                    area,
                    areaNode.lat,
                    areaNode.lon))
        }
        enqueueCall(call, "create")
    }

    override
    fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "areas" -> {
                // Clearing first keeps a repeated response from duplicating entries; a null parse
                // result leaves the list empty.
                areaData.clear()
                // The TypeToken keeps the generic element type that Gson needs to build AreaNode
                // objects.
                val type = object : TypeToken<ArrayList<AreaNode>>() {}.type
                val entrys = gson.fromJson<ArrayList<AreaNode>>(data, type)
                entrys?.let {
                    areaData.addAll(it)
                }
            }
            "create" -> {
                // On success the server message is shown and the screen closes.
                dismissLoading()
                toast(msg)
                finish()
            }
        }
    }

    override
    fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // Any failed call, whether for areas or for create, only removes the loading indicator and
        // leaves the screen open for another try.
        dismissLoading()
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scanner's text comes back under the extra "result" and replaces the device ID field;
        // a null result changes nothing.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == requestQrCode && data != null) {
                val result = data.getStringExtra("result")
                result?.let { decode ->
                    findViewById<EditText>(R.id.deviceId).setText(decode)
                }
            } else if (requestCode == requestArea && data != null) {
                val addressInfo = data.getParcelableExtra<AddressInfo>("result")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grant array counts as denied, and so does any single denied entry; for example,
        // [GRANTED, DENIED] gives false.
        var granted = grantResults.isNotEmpty()
        grantResults.forEach {
            if (it != PackageManager.PERMISSION_GRANTED) {
                granted = false
            }
        }
        if (requestCode == requestCamera) {
            if (granted) {
                startActivityForResult(Intent(this@HomeNewActivity, DecoderActivity::class.java), requestQrCode)
            } else {
                toast("获取相机权限失败")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
