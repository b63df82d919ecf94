/*
 * Runs the screen for unbinding the user's current phone number: it shows the number masked,
 * requests a captcha for it, and submits that captcha with the stored user token. Both requests go
 * through enqueueCall with a tag, and onApiResponseSuccess branches on that tag. A "captcha" reply
 * starts a countdown on the send button, and an "unbind" reply opens BindMobileActivity with the
 * same number and closes this screen. The countdown uses one TimerThread built with handler,
 * messageWhat and sleepTime; it is created on the first send, resumed on later sends and paused in
 * onDestroy.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.TimerThread
import kotlinx.android.synthetic.main.activity_unbind_mobile.*

class UnBindMobileActivity : BaseActivity() {
    private lateinit var mobile: String
    private var timerThread: TimerThread? = null
    private var times = 0
    private val messageWhat = 1
    private val sleepTime = 1000

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_unbind_mobile)
        setNavTitle("换绑手机号", true)

        // The caller must pass the number as "extra"; if it is missing, the !! throws here. A
        // value without eleven consecutive digits is shown unchanged by the mask below.
        mobile = intent.getStringExtra("extra")!!
        // Mask the middle four digits of the phone number
        userMobile.setText("([0-9]{3})([0-9]{4})([0-9]{4})".toRegex().replace(mobile, "$1****$3"))
    }

    override fun addViewListener() {
        sendCaptcha.setOnClickListener(listener)
        btnConfirm.setOnClickListener(listener)
    }

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@UnBindMobileActivity, currentFocus)
            when (v.id) {
                sendCaptcha.id -> sendMobileCaptcha(mobile)
                btnConfirm.id -> {
                    // Only an empty field is rejected; the captcha format is left to the server.
                    if (userCaptcha.text.isNullOrEmpty()) {
                        toast("请输入验证码")
                        return
                    }
                    unbindMobile(mobile, userCaptcha.text.toString())
                }
            }
        }
    }

    private fun unbindMobile(mobile: String, captcha: String) {
        val token = SPUtils.getInstance()?.getString("user_token")
        // If no token is stored, nothing is sent and no message is shown.
        token?.let {
            val unbindReq = AccountBean(mobile, "", captcha, "Android")
            // The "unbind" tag must match the branch in onApiResponseSuccess, or the success reply
            // is ignored.
            enqueueCall(RetrofitUtils.debugApi?.unbindMobile(it, unbindReq)!!, "unbind")
        }
    }

    private fun sendMobileCaptcha(bindMobile: String) {
        val req = CaptchaReq(bindMobile, "unbind")
        enqueueCall(RetrofitUtils.httpService?.sendCaptcha(req)!!, "captcha")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "captcha" -> {
                toast(msg)
                LogUtils.error(data.toString())
                startCountDown()
            }
            "unbind" -> {
                toast(msg)
                startActivity(Intent(this, BindMobileActivity::class.java).putExtra("extra", mobile))
                finish()
            }
        }
    }

    override fun showInitData() {
    }

    private fun startCountDown() {
        // Each tick posts the current value and then decrements it, so the button shows 59 down to
        // 1 before it resets.
        times = 59
        if (timerThread == null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread!!.resumeThread()
        }
        // The button stays disabled until timerGetToken reaches zero, which blocks repeat captcha
        // requests during the countdown.
        sendCaptcha.isEnabled = false
    }

    private fun timerGetToken() {
        // For example, times 1 shows "重新获取 1" and leaves 0, so the next tick takes the else
        // branch.
        if (times > 0) {
            sendCaptcha.text = "重新获取 ${times--}"
        } else {
            sendCaptcha.text = "重新获取"
            timerThread!!.pauseThread()
            sendCaptcha.isEnabled = true
        }
    }

    override fun onDestroy() {
        timerThread?.let {
            timerThread!!.pauseThread()
            timerThread = null
        }
        super.onDestroy()
    }

    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Only messages with messageWhat advance the countdown.
            if (msg.what == messageWhat) {
                timerGetToken()
            }
            super.handleMessage(msg)
        }
    }
}
