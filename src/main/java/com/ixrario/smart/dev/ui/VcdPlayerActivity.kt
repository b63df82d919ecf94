/*
 * Shows a remote-control screen for a VCD player device and turns each tap into a function/value
 * pair sent through deviceControl. setViewLayout builds the key grid, and addViewListener then
 * wires the grid and the fixed buttons to those pairs. Every pair passes through
 * sendDeviceControl, which raises the function number by 100 when the study radio button is
 * checked. serviceResponse and showDeviceOtherConfig take replies and stored device settings from
 * the base class and reflect them in the UI.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ContinuousTouchListener

class VcdPlayerActivity : DeviceActivity() {

    private lateinit var keyGridAdapter: KeyGridAdapter

    /**
     * The item click handler indexes this list by grid position, so the adapter must show these
     * cells in exactly this order.
     */
    private var keyCells = ArrayList<KeyCell>()

    override fun setViewLayout(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_vcd_player)

        startKeepService()

        // Each cell pairs a label with a code. Every cell except play and pause sends its code as
        // the value of function 3 when tapped.
        keyCells.add(KeyCell("播放", 15))

        keyCells.add(KeyCell("暂停", 16))

        keyCells.add(KeyCell("音量+", 6))

        keyCells.add(KeyCell("快退", 17))

        keyCells.add(KeyCell("快进", 18))

        keyCells.add(KeyCell("音量-", 7))

        keyCells.add(KeyCell("上一首", 19))

        keyCells.add(KeyCell("下一首", 20))

        keyCells.add(KeyCell("停止", 21))

        keyCells.add(KeyCell("菜单", 8))

        keyCells.add(KeyCell("主页", 13))

        keyCells.add(KeyCell("显示", 12))

        keyCells.add(KeyCell("字幕", 9))

        keyCells.add(KeyCell("硬盘", 14))

        keyCells.add(KeyCell("音轨", 10))

        keyCells.add(KeyCell("出仓", 11))

        // The adapter receives this same list object, so the grid and the click handler read
        // identical positions.
        keyGridAdapter = KeyGridAdapter(this, keyCells)
        findViewById<GridView>(R.id.keyGrid).adapter = keyGridAdapter
    }

    override fun serviceResponse(type: String, response: String) {
        // A "net_type" reply sets isIntra to true only for "intranet". A "udp_control" reply shows
        // the success toast only when the response is exactly "true". Any other type is ignored.
        when (type) {
            "net_type" -> isIntra = response == "intranet"
            "udp_control" -> toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showDeviceOtherConfig(mapJson: String) {
        // The stored config is a JSON object of string keys to integers, such as {"control":1}.
        val map = gson.fromJson<java.util.HashMap<String, Int>>(mapJson, object : TypeToken<java.util.HashMap<String, Int>>() {}.type)
        map["control"]?.let {
            // Any value other than 1 hides the function tab group. A missing "control" key leaves
            // its visibility unchanged.
            findViewById<RadioGroup>(R.id.funTab).visibility = if (it != 1) View.GONE else View.VISIBLE
        }
    }

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Each branch compares against the id of the view that findViewById returns, which is
            // the same value as its R.id constant.
            when (v.id) {
                // Function 3 carries the navigation pad, with values 0 to 5 for up, down, left,
                // right, center and back.
                findViewById<TextView>(R.id.topMenu).id -> sendDeviceControl(3, 0)
                findViewById<TextView>(R.id.bottomMenu).id -> sendDeviceControl(3, 1)
                findViewById<TextView>(R.id.leftMenu).id -> sendDeviceControl(3, 2)
                findViewById<TextView>(R.id.rightMenu).id -> sendDeviceControl(3, 3)
                findViewById<TextView>(R.id.center).id -> sendDeviceControl(3, 4)
                findViewById<RelativeLayout>(R.id.menuBack).id -> sendDeviceControl(3, 5)
                findViewById<RelativeLayout>(R.id.menuMute).id -> {
                    // The checkbox is flipped before sending, so the value sent is 1 when the new
                    // state is muted and 0 otherwise.
                    findViewById<CheckBox>(R.id.isMute).isChecked = !findViewById<CheckBox>(R.id.isMute).isChecked
                    sendDeviceControl(2, if (findViewById<CheckBox>(R.id.isMute).isChecked) 1 else 0)
                }
                // Function 1 is power, with value 1 for on and 0 for off.
                findViewById<Button>(R.id.powerOn).id -> sendDeviceControl(1, 1)
                findViewById<Button>(R.id.powerOff).id -> sendDeviceControl(1, 0)

                // Function 5 selects an input source, and the value matches the resource number 1
                // to 5.
                findViewById<TextView>(R.id.resource1).id -> sendDeviceControl(5, 1)
                findViewById<TextView>(R.id.resource2).id -> sendDeviceControl(5, 2)
                findViewById<TextView>(R.id.resource3).id -> sendDeviceControl(5, 3)
                findViewById<TextView>(R.id.resource4).id -> sendDeviceControl(5, 4)
                findViewById<TextView>(R.id.resource5).id -> sendDeviceControl(5, 5)
            }
        }
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.powerOn).setOnClickListener(listener)
        findViewById<Button>(R.id.powerOff).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.menuMute).setOnClickListener(listener)
        findViewById<TextView>(R.id.topMenu).setOnClickListener(listener)
        findViewById<TextView>(R.id.bottomMenu).setOnClickListener(listener)
        findViewById<TextView>(R.id.leftMenu).setOnClickListener(listener)
        findViewById<TextView>(R.id.rightMenu).setOnClickListener(listener)
        // The left and right keys also get a ContinuousTouchListener alongside their click
        // listener.
        findViewById<TextView>(R.id.leftMenu).setOnTouchListener(ContinuousTouchListener())
        findViewById<TextView>(R.id.rightMenu).setOnTouchListener(ContinuousTouchListener())
        findViewById<TextView>(R.id.center).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.menuBack).setOnClickListener(listener)

        findViewById<TextView>(R.id.resource1).setOnClickListener(listener)
        findViewById<TextView>(R.id.resource2).setOnClickListener(listener)
        findViewById<TextView>(R.id.resource3).setOnClickListener(listener)
        findViewById<TextView>(R.id.resource4).setOnClickListener(listener)
        findViewById<TextView>(R.id.resource5).setOnClickListener(listener)

        findViewById<GridView>(R.id.keyGrid).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Play and pause are matched by label and send function 4 with value 1 or
                        // 2, so their stored codes 15 and 16 go unused.
                        when (keyCells[position].name) {
                            "播放" -> sendDeviceControl(4, 1)
                            "暂停" -> sendDeviceControl(4, 2)
                            else -> sendDeviceControl(3, keyCells[position].fv)
                        }
                    }
                }
    }

    private fun sendDeviceControl(fn: Int, fv: Int) {
        // With study checked, a tap on the top key sends deviceControl(103, 0) instead of (3, 0).
        deviceControl(if (findViewById<RadioButton>(R.id.study).isChecked) fn + 100 else fn, fv)
    }
}
