/*
 * Handles login by SMS captcha. Clicking send checks the mobile and requests a captcha. When that
 * request succeeds, a TimerThread posts to the main-thread handler, which keeps the send button
 * disabled and relabels it on each tick until the count reaches zero. Clicking login checks the
 * agreement, the mobile and the captcha before calling the captcha login API. A successful login
 * saves the token and the mobile and opens the home list.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.api.response.LoginResp
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.StatusBarUtils
import com.elvarel.frame.utils.TimerThread

class LoginCaptchaActivity: BaseActivity() {

    /**
     * The TimerThread is created with this message what, and the handler acts only on messages
     * that carry this value.
     */
    private val messageWhat: Int = 1
    /**
     * Passed to TimerThread as its sleep time.
     */
    private val sleepTime: Int = 1000
    /**
     * Created on the first countdown and resumed for later ones; paused and cleared in onDestroy.
     */
    private var timerThread: TimerThread? = null

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_login_captcha)
        StatusBarUtils.translucentStatusBar(this)
    }

    override fun showInitData() {
        SPUtils.instance?.getString("login_mobile")?.let { findViewById<ClearAbleEditText>(R.id.loginMobile).setText(it) }
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.loginConfirm).setOnClickListener(listener)
        findViewById<Button>(R.id.sendCaptcha).setOnClickListener(listener)
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when(it.id) {
            findViewById<Button>(R.id.loginConfirm).id -> {
                if (!findViewById<CheckBox>(R.id.userAgree).isChecked) {
                    toast("请勾选同意用户隐私协议")
                    return@OnClickListener
                }
                // The click stops at the first failed check: agreement ticked, mobile valid,
                // captcha not empty.
                if (checkMobileInputError(findViewById<ClearAbleEditText>(R.id.loginMobile).text)) return@OnClickListener
                if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.loginCaptcha).text)) {
                    toast("请输入验证码")
                    return@OnClickListener
                }
                loginMobileCaptcha(findViewById<ClearAbleEditText>(R.id.loginMobile).text.toString(), findViewById<ClearAbleEditText>(R.id.loginCaptcha).text.toString())
            }
            findViewById<Button>(R.id.sendCaptcha).id -> {
                // Only the mobile is checked before sending; requesting a captcha does not need
                // the agreement box.
                if (checkMobileInputError(findViewById<ClearAbleEditText>(R.id.loginMobile).text)) return@OnClickListener
                sendMobileCaptcha(findViewById<ClearAbleEditText>(R.id.loginMobile).text.toString())
            }
        }
    }

    private fun loginMobileCaptcha(mobile: String, captcha: String) {
        val call = RetrofitUtils.debugApi?.loginCaptcha(AccountBean(mobile, "", captcha, "Android"))
        enqueueCall(call!!, "login")
    }

    private fun sendMobileCaptcha(mobile: String) {
        val call = RetrofitUtils.debugApi?.sendCaptcha(CaptchaReq(mobile, "login"))
        enqueueCall(call!!, "captcha")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "login" -> {
                toast(msg)
                val resp = gson.fromJson(data, LoginResp::class.java)
                SPUtils.instance?.setString("user_token", resp.token)
                SPUtils.instance?.setString("login_mobile", findViewById<ClearAbleEditText>(R.id.loginMobile).text.toString())
                // Besides saving the token and the mobile, this passes the response's pass value
                // to the home list as the extra.
                startActivity(Intent(this, HomeListActivity::class.java).putExtra("extra", resp.pass))
                finish()
            }
            "captcha" -> {
                toast(msg)
                LogUtils.error("$data")
                // The countdown starts only after the send request succeeds; until then the send
                // button stays enabled.
                startCountDown()
            }
        }
    }

    private var times: Int = 0
    private fun startCountDown() {
        //倒计时时间
        times = 59
        if (timerThread==null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread!!.resumeThread()
        }
        // Disabling the button blocks another send until timerGetToken enables it again at zero.
        findViewById<Button>(R.id.sendCaptcha).isEnabled = false
    }

    /**
     * Created without a looper argument while the activity is built, so it handles messages on the
     * main thread, where timerGetToken can change the views.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                messageWhat -> {
                    timerGetToken()
                }
            }
            super.handleMessage(msg)
        }
    }

    private fun timerGetToken() {
        // The label shows times, then decrements it. Starting from 59, the ticks show 59 down to
        // 1; the next tick finds 0, restores the plain label, pauses the thread and enables the
        // button again.
        if (times > 0) {
            findViewById<Button>(R.id.sendCaptcha).text = "重新获取 ${times--}"
        } else {
            findViewById<Button>(R.id.sendCaptcha).text = "重新获取"
            timerThread!!.pauseThread()
            findViewById<Button>(R.id.sendCaptcha).isEnabled = true
        }
    }

    override fun onDestroy() {
        // Pauses the thread and drops the reference before the activity is destroyed.
        timerThread?.let {
            it.pauseThread()
            timerThread = null
        }
        super.onDestroy()
    }
}
