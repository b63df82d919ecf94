/*
 * Remote-control screen that turns button presses and grid taps into function/value pairs for
 * deviceControl. The position of a tapped grid cell indexes the fixed keyCells list built in
 * setViewLayout. Service callbacks update the intranet flag or report a UDP send, and the device's
 * extra JSON decides whether the mode tabs appear. Every control path goes through
 * sendDeviceControl.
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
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken

class KtvActivity : DeviceActivity() {

    /**
     * The order here is the grid order. For most keys, each cell's second value is the code that
     * gets sent; for example, "音量+" sits at position 2 but sends 6.
     */
    private var keyCells: ArrayList<KeyCell> = ArrayList();

    private lateinit var keyGridAdapter: KeyGridAdapter;

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_ktv);
        startKeepService();

        keyCells.add(KeyCell("播放", 0));
        keyCells.add(KeyCell("暂停", 1));
        keyCells.add(KeyCell("音量+", 6));
        keyCells.add(KeyCell("原唱", 3));
        keyCells.add(KeyCell("伴唱", 4));
        keyCells.add(KeyCell("音量-", 7));
        keyCells.add(KeyCell("切歌", 2));
        keyCells.add(KeyCell("麦克风+", 8));
        keyCells.add(KeyCell("麦克风-", 9));
        keyCells.add(KeyCell("重放", 5));
        keyGridAdapter = KeyGridAdapter(this, keyCells)
        findViewById<GridView>(R.id.keyGrid).adapter = keyGridAdapter
    }

    override fun serviceResponse(type: String, response: String) {
        // isIntra becomes true only for the exact response "intranet". Response types other than
        // these two are ignored.
        if ("net_type" == type) {
            isIntra = "intranet" == response
        } else if ("udp_control" == type) {
            toast(if ("true" == response) "内网下发成功" else "内网下发失败")
        }
    }


    public override fun showDeviceOtherConfig(mapJson: String) {
        val listType = object : TypeToken<HashMap<String?, Int?>?>() {}.type
        // A missing "control" key leaves the tabs' visibility unchanged. A value of 1 shows them,
        // and any other value hides them.
        val control = gson.fromJson<HashMap<String, Int>>(mapJson, listType)["control"];
        if (control != null) {
            findViewById<RadioGroup>(R.id.funTab).visibility = if (control == 1) View.VISIBLE else View.GONE;
        }
    }

    private val listener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            findViewById<RelativeLayout>(R.id.menuMute).id -> { //静音
                // The checkbox is flipped first, so the value sent (1 or 0) is the new mute state.
                findViewById<CheckBox>(R.id.isMute).isChecked = !findViewById<CheckBox>(R.id.isMute).isChecked;
                //发送控制数据
                sendDeviceControl(2, if (findViewById<CheckBox>(R.id.isMute).isChecked) 1 else 0);
            }
            findViewById<Button>(R.id.powerOn).id -> { //打开
                sendDeviceControl(1, 1);
            }
            findViewById<Button>(R.id.powerOff).id -> { //关闭
                sendDeviceControl(1, 0);
            }
        }
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.powerOn).setOnClickListener(listener);
        findViewById<Button>(R.id.powerOff).setOnClickListener(listener);
        findViewById<RelativeLayout>(R.id.menuMute).setOnClickListener(listener);
        findViewById<GridView>(R.id.keyGrid).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Play and pause send function 4 with values 1 and 2. Every other key sends
                // function 3 with the cell's own code.
                when (keyCells[position].name) {
                    "播放" -> sendDeviceControl(4, 1);
                    "暂停" -> sendDeviceControl(4, 2);
                    else -> sendDeviceControl(3, keyCells[position].fv);
                }
            }
        }
    }

    /**
     * 发送设备控制
     */
    private fun sendDeviceControl(fn: Int, fv: Int) {
        // When the study button is checked, 100 is added to the function number, so power-on sends
        // function 101 with value 1.
        deviceControl(if (findViewById<RadioButton>(R.id.study).isChecked) 100 + fn else fn, fv);
    }

}
