/*
 * Works as a TV remote screen. Each button and grid key sends an (fn, fv) pair through
 * sendDeviceControl, which adds 100 to fn when the study switch is checked and then calls the
 * inherited deviceControl. serviceResponse sets isIntra from the net type reply and shows a toast
 * with the outcome of a UDP control command. showDeviceOtherConfig parses a JSON map of integers
 * and shows funTab only when "control" is 1.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ContinuousTouchListener
import kotlinx.android.synthetic.main.activity_tv.*

class TvActivity : DeviceActivity() {

    // The order in which cells are added sets their grid position. onItemClick looks up this list
    // by the clicked position, so the adapter must be given this same list.
    private var keyCells = ArrayList<KeyCell>()
    private lateinit var keyGridAdapter: KeyGridAdapter

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_tv)
        startKeepService()

        // Each cell pairs a label with the fv sent under fn 3 when it is tapped. The 播放 and 暂停
        // cells are the exception: the click handler routes them to fn 4 instead.
        keyCells.add(KeyCell("主页", 9))
        keyCells.add(KeyCell("频道+", 14))
        keyCells.add(KeyCell("音量+", 6))
        keyCells.add(KeyCell("菜单", 8))
        keyCells.add(KeyCell("频道-", 15))
        keyCells.add(KeyCell("音量-", 7))
        keyCells.add(KeyCell("播放", 10))
        keyCells.add(KeyCell("暂停", 11))
        keyCells.add(KeyCell("回放", 16))
        keyCells.add(KeyCell("快进", 13))
        keyCells.add(KeyCell("快退", 12))
        keyCells.add(KeyCell("推荐", 17))
        keyGridAdapter = KeyGridAdapter(this, keyCells)
        keyGrid.adapter = keyGridAdapter
    }

    override fun serviceResponse(type: String, response: String) {
        if (type == "net_type") {
            // Any response other than exactly "intranet" sets isIntra to false.
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            // Only the exact string "true" counts as success; any other response shows the failure
            // toast.
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceOtherConfig(mapJson: String) {
        val type = object : TypeToken<HashMap<String, Int>>() {}.type
        // Values are read as Int. If the "control" key is missing, funTab keeps its current
        // visibility.
        val map: HashMap<String, Int> = gson.fromJson(mapJson, type)
        map["control"]?.let {
            funTab.visibility = if (it == 1) View.VISIBLE else View.GONE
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

        leftMenu.setOnTouchListener(ContinuousTouchListener())
        rightMenu.setOnTouchListener(ContinuousTouchListener())

        center.setOnClickListener(listener)
        menuBack.setOnClickListener(listener)

        resource1.setOnClickListener(listener)
        resource2.setOnClickListener(listener)
        resource3.setOnClickListener(listener)
        resource4.setOnClickListener(listener)
        resource5.setOnClickListener(listener)

        keyGrid.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Keys are dispatched by label, not by position. For example, tapping 频道+ sends fn
                // 3 with fv 14, while 播放 sends fn 4 with fv 1.
                when (keyCells[position].name) {
                    "播放" -> {
                        sendDeviceControl(4, 1)
                    }
                    "暂停" -> {
                        sendDeviceControl(4, 2)
                    }
                    else -> {
                        sendDeviceControl(3, keyCells[position].fv)
                    }
                }
            }

        }
    }

    // Example: with study unchecked, powerOn sends (1, 1); with study checked, it sends (101, 1).
    private fun sendDeviceControl(fn: Int, fv: Int) {
        deviceControl(
            if (study.isChecked) {
                fn + 100
            } else {
                fn
            }, fv
        )
    }

    private var listener = View.OnClickListener {
        // The navigation pad uses fn 3 with fv 0 to 5 for top, bottom, left, right, center and
        // back. The source buttons use fn 6 with fv 1 to 5.
        when (it.id) {
            R.id.powerOn -> {
                sendDeviceControl(1, 1)
            }
            R.id.powerOff -> {
                sendDeviceControl(1, 0)
            }
            R.id.topMenu -> {
                sendDeviceControl(3, 0)
            }
            R.id.bottomMenu -> {
                sendDeviceControl(3, 1)
            }
            R.id.leftMenu -> {
                sendDeviceControl(3, 2)
            }
            R.id.rightMenu -> {
                sendDeviceControl(3, 3)
            }
            R.id.center -> {
                sendDeviceControl(3, 4)
            }
            R.id.menuBack -> {
                sendDeviceControl(3, 5)
            }
            R.id.resource1 -> {
                sendDeviceControl(6, 1)
            }
            R.id.resource2 -> {
                sendDeviceControl(6, 2)
            }
            R.id.resource3 -> {
                sendDeviceControl(6, 3)
            }
            R.id.resource4 -> {
                sendDeviceControl(6, 4)
            }
            R.id.resource5 -> {
                sendDeviceControl(6, 5)
            }
            R.id.menuMute -> {
                // The local isMute box is flipped before anything is sent, and its new state goes
                // out as the value: 1 when checked, 0 otherwise.
                isMute.isChecked = !isMute.isChecked
                val value = if (isMute.isChecked) 1 else 0
                sendDeviceControl(2, value)
            }
            else -> {
            }
        }
    }
}
