/*
 * Lets the user set a sensor's parameters by address and read them back. Tapping a row opens a
 * dialog and shows the chosen value at once. The row's function number and value then go to
 * deviceControl: 1 to 4 for the vibe, light, distance and invalid rows, and 0 for the search
 * button. deviceControl sends them either to the background service over the intranet or to the
 * device API. Replies come back through serviceResponse: "net_type" picks the route, "sensor_data"
 * fills the matching row by the same function numbers, and the result of each send is toasted.
 * Every control except the address row is blocked until device.addr is positive.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl2
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInput4Dialog
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class SensorConfigActivity : BaseActivity() {

    /**
     * Only addr is used. It starts at DeviceEntity's default and is changed only by the address
     * dialog.
     */
    private var device = DeviceEntity()
    private var home: HomeBean? = null
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sensor_config)
        setNavTitle("传感器配置", true)
        // The !! makes a stored "home_info" entry a precondition for opening this screen.
        // deviceControl reads the entry again rather than using this field.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        startKeepService()
    }

    /**
     * Service messages: net_type decides whether deviceControl sends over the intranet, and
     * udp_control2 reports the result of an intranet send.
     */
    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "net_type" -> isIntra = "intranet" == response
            "sensor_data" -> {
                val recData = gson.fromJson(response, ParamValue::class.java)
                // Readings for any other address are dropped, so after the address changes only
                // replies from the new device update the rows.
                if (recData != null && device.addr == recData.si) {
                    // fn uses the numbers sent by deviceControl. 5 is never sent from here and
                    // only fills sunValue, and any other value is ignored.
                    when (recData.fn) {
                        // fv 1 shows the first menu item, which matches the 0x01 sent when
                        // position 0 is picked. Any other value shows the second item.
                        1 -> findViewById<TextViewPlus>(R.id.vibeSet).text = if (recData.fv == 1) "开" else "关"
                        2 -> findViewById<TextViewPlus>(R.id.lightSet).text = RgbUtils.colorToHex(recData.fv)
                        3 -> findViewById<TextViewPlus>(R.id.distanceSet).text = RgbUtils.colorToHex(recData.fv)
                        4 -> findViewById<TextViewPlus>(R.id.invalidSet).text = RgbUtils.colorToHex(recData.fv)
                        5 -> findViewById<TextViewPlus>(R.id.sunValue).text = RgbUtils.colorToHex(recData.fv)
                    }
                }
            }
            "udp_control2" -> toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    override fun showInitData() {

    }
    private val listener = View.OnClickListener {
        when (it.id) {
            R.id.updateAddress -> {
                HexInputDialog(this, "设备地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.sensorAddress).text = hex
                        // Setting the address sends nothing. It only unlocks the other rows
                        // through checkAddress.
                        device.addr = number
                    }
                }).show()
            }
            R.id.updateVibe -> {
                // checkAddress returns true when the address is missing, so true here means stop.
                if (checkAddress()) {
                    return@OnClickListener
                }
                MenuListDialog<String>(this)
                    .setMenuItems(arrayListOf("开", "关"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(item: String, position: Int) {
                            // The label changes before sending, so it shows the choice even if the
                            // send fails.
                            findViewById<TextViewPlus>(R.id.vibeSet).text = item
                            // Menu position 0 sends 0x01 and position 1 sends 0x00.
                            deviceControl(1, if (position == 0) 0x01 else 0x00)
                        }
                    }).show()
            }
            R.id.updateLight -> {
                if (checkAddress()) {
                    return@OnClickListener
                }
                HexInput4Dialog(this, "光感阈值", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.lightSet).text = hex
                        deviceControl(2, number)
                    }
                }).show()
            }
            R.id.updateDistance -> {
                if (checkAddress()) {
                    return@OnClickListener
                }
                HexInput4Dialog(this, "感应距离", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.distanceSet).text = hex
                        deviceControl(3, number)
                    }
                }).show()
            }
            R.id.updateInvalid -> {
                if (checkAddress()) {
                    return@OnClickListener
                }
                HexInput4Dialog(this, "无效时间", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        findViewById<TextViewPlus>(R.id.invalidSet).text = hex
                        deviceControl(4, number)
                    }
                }).show()
            }
            R.id.btnSearch -> {
                if (checkAddress()) {
                    return@OnClickListener
                }
                // The rows are cleared first, so only values reported back through "sensor_data"
                // after this request reappear.
                findViewById<TextViewPlus>(R.id.vibeSet).text = ""
                findViewById<TextViewPlus>(R.id.lightSet).text = ""
                findViewById<TextViewPlus>(R.id.distanceSet).text = ""
                findViewById<TextViewPlus>(R.id.invalidSet).text = ""
                findViewById<TextViewPlus>(R.id.sunValue).text = ""
                // Function 0 with value 0 goes out on the same path as the setters. The rows
                // refill only from incoming "sensor_data" messages.
                deviceControl(0, 0)
            }
        }
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.updateAddress).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateVibe).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateLight).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateDistance).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateInvalid).setOnClickListener(listener)
        findViewById<Button>(R.id.btnSearch).setOnClickListener(listener)
    }

    /**
     * Shows a toast and returns true when no usable address is set. An address of 0 or below
     * counts as missing.
     */
    private fun checkAddress(): Boolean {
        if (device.addr <= 0) {
            toast("请输入设备地址")
            return true
        }
        return false
    }

    /**
     * Both routes carry the same fields: 98, the address, fn and fv. The intranet route wraps one
     * ParamValue in a JSON array for the service, and its outcome arrives as "udp_control2". The
     * other route posts through the device API under the tag "control".
     */
    fun deviceControl(fn: Int, fv: Int) {
        if (isIntra) {
            val send = gson.toJson(arrayListOf(ParamValue(98, device.addr, fn, fv)))
            sendToService("udp_control2", send)
        } else {
            // If no home_info is stored, nothing is sent and no message is shown.
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)?.let {
                // The !! throws here if no token is stored.
                val token = SPUtils.getInstance().getString("user_token")!!
                enqueueCall(RetrofitUtils.deviceApi.deviceControl2(
                    token, DeviceControl2("SH-COMPANY", it.deviceSn, 98, device.addr, fn, fv)), "control")
            }
        }
    }

    /**
     * Only the "control" tag is handled, and the server's message is toasted as it is.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "control" -> toast(msg)
        }
    }


}
