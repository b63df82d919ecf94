/*
 * Screen for building an RS-485 command in hex with an on-screen keypad, choosing a port from 1 to
 * 6, and uploading the command to the device whose serial number is in the saved "home_info".
 * Keypad taps append to or trim code485, and each change is copied into sendCmd. The confirm
 * button checks the port and command, then sureConfig queues the upload tagged "send".
 * onApiResponseSuccess shows that call's message as a toast.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import kotlinx.android.synthetic.main.activity_send_485.*
import retrofit2.Call

class Send485Activity : BaseActivity() {
    private lateinit var home: HomeBean
    private var keyCells = ArrayList<KeyCell>()
    /**
     * Hex digits typed so far. Only the keypad handler changes it, and sendCmd is rewritten from
     * it after each change.
     */
    private var code485 = ""

    private var listener = View.OnClickListener {
        when (it.id) {
            R.id.selectPort -> {
                MenuListDialog<String>(this).setMenuItems(arrayListOf(
                    "1", "2", "3", "4", "5", "6"
                ), object : MenuListDialog.OnMenuItemClickedListener<String> {
                    override fun menuItemClicked(value: String, position: Int) {
                        sendPort.text = value
                    }
                }).show()
            }
            R.id.confirm -> {
                if (TextUtils.isEmpty(sendPort.text)) {
                    toast("请选择485端口")
                } else if (TextUtils.isEmpty(sendCmd.text)) {
                    toast("请输入485指令")
                } else {
                    val s = sendCmd.text.toString()
                    // Two hex digits make one byte, so an odd count such as "ABC" is rejected.
                    if (s.length % 2 != 0) {
                        toast("485指令长度必须为偶数")
                    } else {
                        // The single port digit goes in front of the hex, e.g. port 3 with "0A1B"
                        // sends "30A1B".
                        sureConfig(sendPort.text.toString() + s)
                    }
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_send_485)
        setNavTitle("485指令发送", true)
        // The !! throws if no home info is saved, and sureConfig relies on home being set here.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        startKeepService()
    }

    fun sureConfig(code: String) {
        val token = SPUtils.getInstance().getString("user_token")
        // With no stored token, call stays null and that null is still passed to enqueueCall.
        var call: Call<Any>? = null
        if (token != null) {
            call = RetrofitUtils.debugApi.uploadHostCmd(token, HostCmd("SH-COMPANY", home.deviceSn, HashMap<String, String>().apply {
                put("code485", code)
            }))
        }
        enqueueCall(call, "send")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "send" -> {
                toast(msg)
            }
        }
    }

    override fun addViewListener() {
        confirm.setOnClickListener(listener)
        selectPort.setOnClickListener(listener)
    }

    override fun showInitData() {
        // Keys 0 to 15 get labels "0" to "F" with fv equal to their value, and DEL is added with
        // fv -1.
        for (i in 0..15) {
            keyCells.add(KeyCell(Integer.toHexString(i).toUpperCase(), i))
        }
        keyCells.add(KeyCell("DEL", -1))
        keyList.adapter = KeyGridAdapter(this@Send485Activity, keyCells)
        keyList.setOnItemClickListener { parent, view, position, id ->
            // A negative value marks the DEL key
            if (keyCells[position].fv < 0) {
                if (code485.length > 0) {
                    code485 = code485.substring(0, code485.length - 1)
                    sendCmd.text = code485
                }
            } else {
                // 32 hex characters is 16 bytes, the limit named in the message.
                if (code485.length >= 32) {
                    toast("支持最多16个字节长度")
                } else {
                    code485 += keyCells[position].name
                    sendCmd.text = code485
                }
            }
        }
    }

    override fun serviceResponse(type: String, response: String) {
    }

}
