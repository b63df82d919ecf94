/*
 * Resets an account password using a phone captcha. Clicks are validated and then sent as debugApi
 * calls that are enqueued with the tag "captcha" or "reset", and onApiResponseSuccess acts on the
 * tag that comes back. A successful captcha request starts a countdown. The TimerThread posts
 * messages to the handler, and each one runs timerGetToken, which updates the button text until
 * times runs out and then pauses the thread. A single TimerThread is reused across countdowns and
 * is paused and dropped in onDestroy.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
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
import kotlinx.android.synthetic.main.activity_forget_pass.*

class ForgetPassActivity : BaseActivity() {
    // The handler only reacts to messages with this what value. sleepTime is passed to TimerThread
    // together with the handler.
    private val messageWhat = 1
    private val sleepTime = 1000
    private var timerThread: TimerThread? = null
    private var times: Int = 0

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_forget_pass)
        setNavTitle("忘记密码", true)
    }

    override fun addViewListener() {
        sendCaptcha.setOnClickListener(listener)
        btnConfirm.setOnClickListener(listener)
    }

    private val listener = View.OnClickListener { view ->
        CommonUtils.hideSoftInput(this, currentFocus)
        when (view.id) {
            sendCaptcha.id -> {
                // A true result from the mobile check stops the click with no request sent.
                if (checkMobileInputError(userMobile.text)) return@OnClickListener
                sendMobileCaptcha(userMobile.text.toString())
            }
            btnConfirm.id -> {
                if (checkMobileInputError(userMobile.text)) return@OnClickListener
                // The fields are checked in order, and only the first empty one gets a toast.
                if (TextUtils.isEmpty(userCaptcha.text)) {
                    toast("请输入验证码")
                    return@OnClickListener
                }
                if (TextUtils.isEmpty(setPass.text)) {
                    toast("请输入密码")
                    return@OnClickListener
                }
                if (TextUtils.isEmpty(confirmPass.text)) {
                    toast("请确认密码")
                    return@OnClickListener
                }
                // Only setPass is sent, and only when it matches confirmPass exactly as a string.
                if (setPass.text.toString() == confirmPass.text.toString()) {
                    resetPass(userMobile.text.toString(), userCaptcha.text.toString(), setPass.text.toString())
                } else {
                    toast("两次密码不一致")
                }
            }
        }
    }

    override fun showInitData() {
        // The phone field is prefilled from the saved login_mobile value, if there is one.
        SPUtils.getInstance()?.run {
            val mobile = getString("login_mobile")
            mobile?.let { userMobile.setText(mobile) }
        }
    }

    private fun resetPass(mobile: String, captcha: String, pass: String) {
        val call = RetrofitUtils.debugApi.resetPass(AccountBean(mobile, pass, captcha, "Android"))
        enqueueCall(call!!, "reset")
    }

    private fun sendMobileCaptcha(mobile: String) {
        val captchaCall = RetrofitUtils.debugApi.sendCaptcha(CaptchaReq(mobile, "set"))
        enqueueCall(captchaCall!!, "captcha")
    }

    // Only the two known tags are handled; a response with any other tag does nothing.
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "captcha" -> {
                toast(msg)
                LogUtils.error("${data.toString()}")
                // Start CountDown
                startCountDown()
            }
            "reset" -> {
                toast(msg)
                finish()
            }
        }
    }

    private fun startCountDown() {
        // The display uses post-decrement. Ticks show 59 down to 1, and the next tick at 0
        // restores the plain text and re-enables the button.
        times = 59
        // The first countdown creates and starts the thread. Later countdowns resume it, since it
        // was paused when the last countdown ended.
        if (timerThread == null) {
            timerThread = TimerThread(handler, messageWhat, sleepTime)
            timerThread!!.start()
        } else {
            timerThread!!.resumeThread()
        }
        // The button stays disabled for the whole countdown, which blocks repeat captcha requests.
        sendCaptcha.isEnabled = false
    }

    // The no-argument Handler binds to the looper of the thread that builds the activity. That
    // lets timerGetToken touch views directly.
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {

                timerGetToken()
            }
            super.handleMessage(msg)
        }
    }

    private fun timerGetToken() {
        if (times > 0) {
            sendCaptcha.text = "重新获取 ${times--}"
        } else {
            sendCaptcha.text = "重新获取"
            //如果计时器正常结束，则停止计时器
            timerThread!!.pauseThread()
            sendCaptcha.isEnabled = true
        }
    }

    override fun onDestroy() {
        //在相应的退出方法里，调用计时器的暂停方法，
        //一定要将计时器置为null，如果程序退出了但计时还没结束，则需要将线程停止掉
        //如果不停掉的话，虽然Activity被销毁了,但却还不停的去调用。
        timerThread?.run {
            pauseThread()
            // After this is set to null, a later countdown would create a new thread instead of
            // resuming this one.
            timerThread = null
        }
        super.onDestroy()
    }
}
