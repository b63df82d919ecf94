/*
 * Lets a logged-in user set a new password. The confirm button checks that both fields are filled
 * and equal, then setPass posts the password with the stored mobile and token. On success, the
 * token returned by the server replaces the stored one and the screen closes.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.response.LoginResp
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils

import retrofit2.Call

class SetPassActivity : BaseActivity() {
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_set_pass)
        setNavTitle("密码设置", true)

    }

    private val listener = View.OnClickListener {
        // The keyboard is hidden on every click, before any checks run.
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            R.id.btnConfirm -> {
                // The checks run in order and stop at the first failure: empty password, then
                // empty confirmation, then mismatch. Only a pair that passes all three is sent.
                if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.setPass).text)) {
                    toast("请输入密码")
                } else if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.confirmPass).text)) {
                    toast("请确认密码")
                } else if (findViewById<ClearAbleEditText>(R.id.setPass).text.toString() != findViewById<ClearAbleEditText>(R.id.confirmPass).text.toString()) {
                    toast("两次密码不一致")
                } else {
                    setPass(findViewById<ClearAbleEditText>(R.id.setPass).text.toString())
                }
            }
        }
    }

    private fun setPass(pass: String) {
        val mobile = SPUtils.getInstance().getString("login_mobile")
        val token = SPUtils.getInstance().getString("user_token")
        // call stays null unless both mobile and token are stored, so a missing value leads to the
        // re-login prompt below instead of a request.
        var call: Call<Any>? = null
        if (token != null && mobile != null) {
            call = RetrofitUtils.debugApi.setPass(token, AccountBean(mobile, pass, "", "Android"))
        }
        if (call == null) {
            toast("请重新登录")
            return
        }
        enqueueCall(call, "set")
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.btnConfirm).setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "set" -> {
                toast(msg)
                // The response data is read as a LoginResp, and its token overwrites "user_token"
                // so that later calls use the new one.
                val resp = gson.fromJson(data, LoginResp::class.java)
                SPUtils.getInstance()?.setString("user_token", resp.token)
                finish()
            }
        }
    }

}
