/*
 * Screen that runs a local HTTP server through ServerManager and asks a kept-alive service to hand
 * that server's URLs to a host found on the network. Server callbacks set isRunning and write the
 * base URL into localUrl. The download buttons read both, append a path and the home id, and pass
 * the result to sendToService. Replies come back through serviceResponse, which closes the loading
 * dialog and shows the host IP, a lost link or the config result.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.andserver.service.AndServerListener
import com.ixrario.smart.dev.andserver.service.ServerManager
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import kotlinx.android.synthetic.main.activity_common.*

class CommonActivity:BaseActivity() {
    private lateinit var mServerManager:ServerManager
    private lateinit var homeInfo:HomeBean
    // True only between onServerStart and the next stop or error callback; the download buttons
    // refuse to send while it is false.
    private var isRunning = false;
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_common)
        setNavTitle("内网配置下发", true)
        // The !! throws if nothing is stored under home_info, so the screen cannot open without
        // saved home data.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        findViewById<android.widget.TextView>(R.id.deviceId).text = homeInfo.deviceSn
        initAndServer()
        startKeepService()
    }

    override fun onKeepServiceConnected() {
        super.onKeepServiceConnected()
        // Discovery starts as soon as the service connects; the loading dialog stays up until an
        // IP, HOST-TCP or config_code reply arrives.
        showLoading()
        sendToService("udp_discovery","")
    }

    override fun serviceResponse(type: String, response: String) {
        if (type == "IP") {
            dismissLoading()
            hostState.text = "主机IP:$response"
        } else if (type == "HOST-TCP") {
            dismissLoading()
            // Any HOST-TCP reply other than lost just closes the dialog.
            if (response == "lost")
                toast("小主机失去连接")
        } else if (type == "config_code") {
            dismissLoading()
            // Any reply other than success is shown as a failure.
            toast(if (response == "success") "配置成功" else "配置失败")
        }
    }

    override fun addViewListener() {
        downDevices.setOnClickListener(listener)
        downScenes.setOnClickListener(listener)
        hostState.setOnClickListener(listener)
        downPanels.setOnClickListener(listener)
        serverSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Only react to user taps, not programmatic state changes
                if (buttonView.isPressed) {
                    if (isChecked) {
                        mServerManager.startServer()
                        // Placeholder text; the server callback later replaces it with the URL or
                        // a stopped or error message.
                        localUrl.text = "正在启动。。。"
                    } else {
                        mServerManager.stopServer()
                        localUrl.text = "正在停止。。。"
                    }
                }
            }
        })
    }

    private val listener = object :View.OnClickListener{
        override fun onClick(v: View) {
            val vid = v.id
            if(vid==downDevices.id){
                if(isRunning){
                    showLoading()
                    sendToService("down_profile", "${localUrl.text}profile/${homeInfo.homeId}")
                }else{
                    toast("请先开启移动端服务")
                }
            }else if(vid==downScenes.id){
                if(isRunning){
                    showLoading()
                    sendToService("down_scene", "${localUrl.text}scene/${homeInfo.homeId}")
                }else{
                    toast("请先开启移动端服务")
                }
            }else if(vid==downPanels.id){
                if(isRunning){
                    showLoading()
                    sendToService("down_panel", "${localUrl.text}panel/${homeInfo.homeId}")
                }else{
                    toast("请先开启移动端服务")
                }
            }else if(vid==hostState.id){
                // Re-running discovery needs no local server, so this branch skips the isRunning
                // check.
                showLoading()
                sendToService("udp_discovery","")
            }
        }

    }

    // Leaving the screen stops its server, so that nothing holds the closed screen and a later
    // visit can start its own on the same port.
    override fun onDestroy() {
        mServerManager.stopServer()
        super.onDestroy()
    }

    private fun initAndServer() {
        mServerManager = ServerManager(this)
        mServerManager.setAndServerListener(object : AndServerListener {
            override fun onServerStart(ip: String) {
                LogUtils.error("启动：$ip")
                isRunning = true
                // The trailing slash lets the click handler append profile/, scene/ or panel/
                // directly.
                localUrl.text = "http://$ip:${ServerManager.PORT}/api/"
            }

            override fun onServerStop() {
                LogUtils.error("服务停止")
                isRunning = false
                localUrl.text = "服务已停止"
            }

            override fun onServerError(error: String) {
                LogUtils.error("服务失败：$error")
                isRunning = false
                localUrl.text = "Error:$error"
            }

        })
        mServerManager.register()
    }
}
