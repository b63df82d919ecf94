/*
 * Shows eight serial port tabs in a pager and uploads the port configuration saved for the current
 * home. setLayout must run first, because it loads homeInfo from preferences and both the click
 * handler and the response handler read it. A response tagged "config" stores the port
 * configuration string under a key built from the home id. The nav-right button reads that same
 * key and sends it with the user token through addPortConfig, tagged "upload". A successful upload
 * shows the server message and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HomePortConfig
import com.ixrario.smart.dev.ui.adapter.PortPagerAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement

import kotlinx.android.synthetic.main.activity_port_485.*
import kotlinx.android.synthetic.main.layout_nav.*

import retrofit2.Call

class Port485Activity : BaseActivity() {

    private lateinit var homeInfo: HomeBean
    private lateinit var devicePageAdapter: PortPagerAdapter

    /**
     * Only the nav-right button is handled here. If nothing is stored for this home, the screen
     * closes without any request.
     */
    var listener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                navRight.id -> {
                    // The key must match the one written in onApiResponseSuccess. For example,
                    // home id 12 gives "homeId12".
                    val portConfig = SPUtils.getInstance().getString("homeId${homeInfo.homeId}")
                    if (TextUtils.isEmpty(portConfig)) {
                        finish()
                    } else {
                        var call: Call<Any>? = null
                        val token = SPUtils.getInstance().getString("user_token")
                        if (token != null) {
                            call = RetrofitUtils.debugApi.addPortConfig(
                                    token, HomePortConfig(homeInfo.homeId, homeInfo.deviceSn, portConfig!!)
                            )
                        }
                        enqueueCall(call, "upload")
                    }
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_port_485)
        setNavTitle("端口配置", true)
        setNavRight("上传",listener)
        // The home must already be saved as JSON under "home_info". The result is unwrapped with
        // !!, so a missing entry throws here.
        this.homeInfo = SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java)!!
        // These are the eight tab titles. The indicator builds its tabs from the pager once the
        // adapter is set.
        val shuXing = arrayListOf("485-1","485-2","485-3","485-4","485-5","485-6","232-1","232-2")
        devicePageAdapter = PortPagerAdapter(supportFragmentManager,shuXing)
        devicePager.adapter = devicePageAdapter
        portIndicator.setupWithViewPager(devicePager)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "config" -> {
                // The response body is parsed as HomePortConfig and only its portConfig string is
                // kept. A null string leaves any earlier stored value as it was.
                val portConfig = gson.fromJson(data, HomePortConfig::class.java).portConfig
                portConfig?.let {
                    SPUtils.getInstance().setString("homeId${homeInfo.homeId}", it)
                }
            }
            "upload" -> {
                toast(msg)
                finish()
            }
        }
    }

}
