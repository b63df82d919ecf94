/*
 * Changes the signed-in user's phone number in two steps. A captcha is first requested for the new
 * number, then the captcha and the old number taken from the launching intent are submitted. Both
 * requests go through enqueueCall with the tags "captcha" and "bind", which onApiResponseSuccess
 * uses to route the replies. A captcha success starts a countdown: a TimerThread built with the
 * handler, messageWhat and sleepTime feeds the handler, and the handler calls timerGetToken to
 * relabel and later re-enable the send button. A successful bind stores the returned token and the
 * new number, then closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.api.request.UpdateMobile
import com.ixrario.smart.dev.api.response.LoginResp
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.TimerThread

/**
 * desc: 绑定手机号
 *
 */
class BindMobileActivity : BaseActivity() {

    private lateinit var oldMobile: String
    private var timerThread: TimerThread? = null
    private var times = 0

    private val messageWhat = 1
    private val sleepTime = 1000

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_bind_mobile)
        setNavTitle("绑定新手机号", true)

        // The "extra" string must be present; if it is missing, the !! throws while the layout is
        // being set up.
        oldMobile = intent.getStringExtra("extra")!!
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.sendCaptcha).setOnClickListener(listener)
        findViewById<Button>(R.id.btnConfirm).setOnClickListener(listener)
    }

    private fun bindMobile(mobile: String, captcha: String) {
        // With no stored token the bind request is silently not sent.
        val token = SPUtils.getInstance().getString("user_token") ?: return
        val call = RetrofitUtils.debugApi.bindMobile(token, UpdateMobile(oldMobile, mobile, captcha))
        enqueueCall(call, "bind")
    }

    private fun sendMobileCaptcha(mobile: String) {
        enqueueCall(RetrofitUtils.httpService.sendCaptcha(CaptchaReq(mobile, "bind")), "captcha")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag) {
            "captcha" -> {
                toast(msg)
                LogUtils.error(data.toString())
                startCountDown()
            }
            "bind" -> {
                toast(msg)
                // The bind reply carries a new token, which replaces the stored one so later calls
                // use it.
                val resp = gson.fromJson(data, LoginResp::class.java)
                SPUtils.getInstance().setString("user_token", resp.token)
                SPUtils.getInstance().setString("login_mobile", findViewById<ClearAbleEditText>(R.id.userMobile).text.toString())
                finish()
            }
        }
    }

    private fun startCountDown() {
        // With post-decrement the label runs from "重新获取 59" down to "重新获取 1". The tick after that,
        // with times at 0, restores the plain label.
        times = 59
        // One thread is reused: the first captcha creates and starts it, and later captchas resume
        // the thread that timerGetToken paused.
        if (timerThread == null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread!!.resumeThread()
        }
        findViewById<Button>(R.id.sendCaptcha).isEnabled = false
    }

    private fun timerGetToken() {
        if (times > 0) {
            // Runs once per handler tick; the label shows the current value before times is
            // lowered by one.
            findViewById<Button>(R.id.sendCaptcha).text = "重新获取 " + times--
        } else {
            findViewById<Button>(R.id.sendCaptcha).text = "重新获取"
            // Pausing keeps the thread for the next startCountDown to resume.
            timerThread!!.pauseThread()
            findViewById<Button>(R.id.sendCaptcha).isEnabled = true
        }
    }

    override fun onDestroy() {
        // Pausing and dropping the thread stops ticks from reaching the handler after the activity
        // is gone.
        if (timerThread != null) {
            timerThread!!.pauseThread()
            timerThread = null
        }
        super.onDestroy()
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, this.currentFocus)
        // Branches are chosen by comparing the clicked view's id with the ids of the looked-up
        // buttons.
        when (it.id) {
            findViewById<Button>(R.id.sendCaptcha).id -> {
                // Nothing is sent when checkMobileInputError returns true for the entered number.
                if (checkMobileInputError(findViewById<ClearAbleEditText>(R.id.userMobile).text)) return@OnClickListener
                sendMobileCaptcha(findViewById<ClearAbleEditText>(R.id.userMobile).text.toString())
            }
            findViewById<Button>(R.id.btnConfirm).id -> {
                if (checkMobileInputError(findViewById<ClearAbleEditText>(R.id.userMobile).text)) return@OnClickListener
                if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.userCaptcha).text)) {
                    toast("请输入验证码")
                    return@OnClickListener
                }
                bindMobile(findViewById<ClearAbleEditText>(R.id.userMobile).text.toString(), findViewById<ClearAbleEditText>(R.id.userCaptcha).text.toString())
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so
     * timerGetToken runs there and can update views.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {
                timerGetToken()
            }
            super.handleMessage(msg)
        }
    }
}
