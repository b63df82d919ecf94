/*
 * Drives one device's player screen. Live device messages and the parameter snapshot both go
 * through showDeviceParam, which sets the playState switch from function 5 and stores function 2
 * in lightValue. User actions go out through deviceControl as function/value pairs: the arrow and
 * power buttons, the playState switch, the index of the selected tab, and a vertical drag that
 * scrollY only previews and endScroll sends.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_music_player.*

class MusicPlayerActivity : DeviceActivity() {

    // Offset of the current drag as a percentage of dmHeight, negative when the drag is not
    // upward; endScroll applies it and then clears it.
    private var scrollValue: Int = 0 //滑动量
    // Last known value of function 2, set by device reports and by each finished drag; every drag
    // offset is added to this base.
    private var lightValue: Int = 0 //当前音量值

    /**
     * 初始化布局
     */
    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_music_player)

        // Order matters, because onTabSelected sends the tab's position: AUX is sent as 0 and the
        // fifth tab as 4.
        operaTabs.addTab(operaTabs.newTab().setText("AUX"))
        operaTabs.addTab(operaTabs.newTab().setText("USB"))
        operaTabs.addTab(operaTabs.newTab().setText("蓝牙"))
        operaTabs.addTab(operaTabs.newTab().setText("FM"))
        operaTabs.addTab(operaTabs.newTab().setText("本地"))

        //第一步开启服务
        startKeepService()

    }


    override fun showDeviceDetail(detail: DeviceDetail) {}

    /**
     * 消息总线接收
     */
    override fun serviceResponse(type: String, response: String) {
        // Only messages keyed by this device's st and si joined with a dash are handled; for
        // example, st 10201 and si 3 give "10201-3".
        if (type == device.st.toString() + "-" + device.si) {
            val value = gson.fromJson(response, ParamValue::class.java)
            value?.let { showDeviceParam(it.fn, it.fv) }
        }
    }

    /**
     * 获取设备参数返回则显示UI
     */
    override fun showDeviceParamJson(paramJson: String) {
        // Reads a map from function number to value and applies each entry like a live message;
        // showDeviceParam ignores function numbers it does not list.
        val data = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (data != null) {
            for (fn in data.keys) {
                data[fn]?.let { showDeviceParam(fn, it) }
            }
        }
    }

    /**
     * 展示设备参数
     */
    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            5 -> {
                //播放状态
                playState.isChecked = fv == 1
            }
            2 -> {
                lightValue = fv
            }
        }

    }

    /**
     *主界面点击监听
     */
    private var listener = object : View.OnClickListener {
        override fun onClick(viewId: View) {
            when (viewId.id) {
                topMenu.id -> {
                    deviceControl(3, 1)
                }
                bottomMenu.id -> {
                    deviceControl(3, 2)
                }
                leftMenu.id -> {
                    deviceControl(3, 3)
                }
                rightMenu.id -> {
                    deviceControl(3, 4)
                }
                powerOn.id -> {
                    deviceControl(1, 1)
                }
                powerOff.id -> {
                    deviceControl(1, 0)
                }

            }
        }
    }

    override fun addViewListener() {

        // The isPressed check means only touch changes reach the device, so setting isChecked from
        // a device report does not send function 5 back.
        playState.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton.isPressed) {
                deviceControl(5, if (isChecked) 1 else 0)
            }
        }

        powerOn.setOnClickListener(listener)
        powerOff.setOnClickListener(listener)
        topMenu.setOnClickListener(listener)
        bottomMenu.setOnClickListener(listener)
        leftMenu.setOnClickListener(listener)
        rightMenu.setOnClickListener(listener)
        menuPop.setOnClickListener(listener)
        menuCircle.setOnClickListener(listener)

        operaTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { deviceControl(4, it.position) }

            }

        })
    }

    /**
     * 滑动监听
     */
    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        if (dmHeight > 0) {
            // With dmHeight 2000 and y 500 this gives 25, which becomes -25 when isUp is false.
            scrollValue = (100 * (y / dmHeight)).toInt()
            scrollValue = if (isUp) scrollValue else -scrollValue
            // Each call starts from the unchanged lightValue, so the preview is only logged and
            // nothing is stored or sent until endScroll.
            val volume = lightValue
            val nowV = formatParamValue(volume + scrollValue, 0, 100)
            LogUtils.error(mTAG, "音量：$nowV")
        }
    }

    /**
     * 滑动结束监听
     */
    override fun endScroll() {
        super.endScroll()
        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 100) //当前音量值
            // With lightValue 60 and scrollValue -25, function 2 is sent with formatParamValue(35,
            // 0, 100).
            deviceControl(2, lightValue)
            toast("音量：" + lightValue)
            //复位
            scrollValue = 0
        }
    }
}
