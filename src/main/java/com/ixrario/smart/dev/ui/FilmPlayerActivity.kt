/*
 * Turns a screen of buttons and five numbered tabs into control commands for a film player device.
 * Every button and tab maps to a function code and a value and goes through sendDeviceControl,
 * which adds 100 to the code while the study switch is checked and then calls deviceControl.
 * Device config JSON decides whether the function tab bar is shown. A service reply of type
 * net_type sets isIntra.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ContinuousTouchListener
import kotlinx.android.synthetic.main.activity_film_player.*

/**
 * 电影播放器
 */
class FilmPlayerActivity : DeviceActivity() {
    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_film_player)

        // Tabs HD1 to HD5 sit at positions 0 to 4, so selecting HD3 sends function 4 with value 3.
        operaTabs.addTab(operaTabs.newTab().setText("HD1"))
        operaTabs.addTab(operaTabs.newTab().setText("HD2"))
        operaTabs.addTab(operaTabs.newTab().setText("HD3"))
        operaTabs.addTab(operaTabs.newTab().setText("HD4"))
        operaTabs.addTab(operaTabs.newTab().setText("HD5"))

        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        if ("net_type" == type) {
            val intra = "intranet" == response
            // isIntra becomes true only when the reply is exactly "intranet". Any other net_type
            // reply sets it to false, and other reply types leave it unchanged.
            isIntra = intra
        }
    }

    /**
     * 根据control配置决定是否显示功能切换栏
     */
    override fun showDeviceOtherConfig(mapJson: String) {
        val type = object : TypeToken<HashMap<String, Int>>() {}.type
        val other = gson.fromJson<HashMap<String, Int>>(mapJson, type)
        // If there is no "control" key, the tab bar keeps its current visibility. A value of 1
        // shows it, and any other value hides it.
        other["control"]?.run {
            funTab.visibility = if (this == 1) View.VISIBLE else View.GONE
        }
    }

    override fun addViewListener() {
        powerOn.setOnClickListener(listener)
        powerOff.setOnClickListener(listener)
        menuMute.setOnClickListener(listener)
        topMenu.setOnClickListener(listener)
        bottomMenu.setOnClickListener(listener)
        leftMenu.setOnClickListener(listener)
        rightMenu.setOnClickListener(listener)
        // The left and right buttons get this touch listener as well as the shared click listener.
        leftMenu.setOnTouchListener(ContinuousTouchListener())
        rightMenu.setOnTouchListener(ContinuousTouchListener())
        center.setOnClickListener(listener)
        menuBack.setOnClickListener(listener)
        menuPop.setOnClickListener(listener)
        menuSound.setOnClickListener(listener)
        voiceUp.setOnClickListener(listener)
        voiceDown.setOnClickListener(listener)

        operaTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Commands are sent only when the selection changes. Tapping the tab that is
                // already selected sends nothing, because onTabReselected is empty.
                tab?.let { sendDeviceControl(4, it.position + 1) }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
    }

    // The direction and menu buttons share function 3 with values 0 to 9. Power is function 1,
    // where 1 means on and 0 means off.
    private val listener = View.OnClickListener { view ->
        when (view.id) {
            topMenu.id -> sendDeviceControl(3, 0)
            bottomMenu.id -> sendDeviceControl(3, 1)
            leftMenu.id -> sendDeviceControl(3, 2)
            rightMenu.id -> sendDeviceControl(3, 3)
            center.id -> sendDeviceControl(3, 4)
            menuBack.id -> sendDeviceControl(3, 5)
            voiceUp.id -> sendDeviceControl(3, 6)
            voiceDown.id -> sendDeviceControl(3, 7)
            menuPop.id -> sendDeviceControl(3, 8)
            menuSound.id -> sendDeviceControl(3, 9)
            menuMute.id -> {
                // The local isMute checkbox is flipped first, and its new state is sent with
                // function 2: checked sends 1, unchecked sends 0.
                isMute.isChecked = !isMute.isChecked
                val mode = if (isMute.isChecked) 1 else 0
                sendDeviceControl(2, mode)
            }
            powerOn.id -> sendDeviceControl(1, 1)
            powerOff.id -> sendDeviceControl(1, 0)
        }
    }

    /**
     * 学习模式与普通请求控制
     */
    private fun sendDeviceControl(fn: Int, fv: Int) {
        // For example, tapping topMenu while study is checked calls deviceControl(103, 0).
        deviceControl(if (study.isChecked) fn + 100 else fn, fv)
    }
}
