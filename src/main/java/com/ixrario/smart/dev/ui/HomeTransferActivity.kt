/*
 * Lets the current owner hand the stored home over to another mobile number. The screen loads the
 * home from preferences and shows the owner's login mobile. Two buttons share one click listener:
 * one requests a verification code for the owner, and the other posts the transfer with that code
 * and the user token. Responses come back by tag through onApiResponseSuccess. A sent code starts
 * a Handler-driven countdown on the code button, and a finished transfer returns RESULT_OK and
 * closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.CaptchaReq
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HomeTransfer
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.TimerThread

class HomeTransferActivity : BaseActivity() {

    private var timerThread: TimerThread? = null
    private var timerThread2: TimerThread? = null
    private var times = 0
    /**
     * Seconds left on the code button's countdown; set to 59 on each successful send and lowered
     * by one per handler message.
     */
    private var times2 = 0
    private val sleepTime = 1000

    /**
     * Set in setLayout from the JSON stored under home_info; the !! there means this screen needs
     * that entry saved beforehand, and the transfer request reads homeId from it.
     */
    private lateinit var homeInfo: HomeBean

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Hides the keyboard before any branch runs, including the ones that return early on
            // bad input.
            CommonUtils.hideSoftInput(this@HomeTransferActivity, currentFocus)
            when (v.id) {
                findViewById<Button>(R.id.sendCaptchaOwner).id -> {
                    // A true result from checkMobileInputError means the recipient number is
                    // rejected, so nothing is sent; the code itself is requested for the owner
                    // mobile shown on screen.
                    if (checkMobileInputError(findViewById<EditText>(R.id.transferMobile).text)) {
                        return
                    }

                    val call = RetrofitUtils.debugApi?.sendCaptcha(CaptchaReq(findViewById<TextView>(R.id.ownerMobile).text.toString(), "transfer"))
                    enqueueCall(call!!, "captchaOwner")
                }

                findViewById<Button>(R.id.transfer).id -> {
                    if (checkMobileInputError(findViewById<EditText>(R.id.transferMobile).text)) {
                        return
                    }

                    if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.ownerCaptcha).text)) {
                        toast("请输入验证码")
                        return
                    }

                    // Request body combines the stored home id, the recipient number, and the
                    // owner's number and typed code.
                    val homeTransfer = HomeTransfer()
                    homeTransfer.homeId = homeInfo.homeId
                    homeTransfer.transferMobile = findViewById<EditText>(R.id.transferMobile).text.toString()
                    homeTransfer.ownerMobile = findViewById<TextView>(R.id.ownerMobile).text.toString()
                    homeTransfer.ownerCaptcha = findViewById<ClearAbleEditText>(R.id.ownerCaptcha).text.toString()

                    // The request is built only when a user token is stored, and the token is
                    // passed as the first argument.
                    var call = SPUtils.getInstance().getString("user_token")?.let {
                        RetrofitUtils.debugApi.transferHome(it, homeTransfer)
                    }
                    enqueueCall(call!!, "transfer")
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home_transfer)
        (setNavTitle("转移房屋", true))

        // Parsed once here, before any click can reach the transfer branch that reads it.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        findViewById<TextView>(R.id.homeName).text = homeInfo.homeNo
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.sendCaptchaOwner).setOnClickListener(listener)
        findViewById<Button>(R.id.transfer).setOnClickListener(listener)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "captchaOwner" -> {
                toast(msg)
                LogUtils.error(data.toString())
                // The countdown starts only after the server accepts the code request, so a failed
                // send leaves the button enabled for another try.
                startCountDown2()
            }
            "transfer" -> {
                toast(msg)
                // RESULT_OK tells the caller the transfer went through before the screen closes.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun showInitData() {
        findViewById<TextView>(R.id.ownerMobile).text = SPUtils.getInstance().getString("login_mobile")
    }

    private fun startCountDown2() {
        // Restarting at 59 also covers a resend: an existing paused timer is resumed instead of a
        // second thread being created.
        times2 = 59

        if (timerThread2 == null) {
            timerThread2 = TimerThread(handler, 2, sleepTime)
            timerThread2!!.start()
        } else {
            timerThread2!!.resumeThread()
        }

        findViewById<Button>(R.id.sendCaptchaOwner).isEnabled = false
    }

    /**
     * Every message received advances the countdown by one step, whatever its contents.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            timerGetToken2()
            super.handleMessage(msg)
        }
    }

    private fun timerGetToken2() {
        // Starting from 59, the button shows 59 down to 1 over 59 messages; the 60th finds zero,
        // restores the plain label, pauses the timer and enables the button again.
        if (times2 > 0) {
            findViewById<Button>(R.id.sendCaptchaOwner).text = "重新获取 " + times2--
        } else {
            findViewById<Button>(R.id.sendCaptchaOwner).text = "重新获取"
            timerThread2!!.pauseThread()
            findViewById<Button>(R.id.sendCaptchaOwner).isEnabled = true
        }

    }

    override fun onDestroy() {
        // Each existing timer is paused and its reference cleared before the activity is torn
        // down.
        if (null != timerThread) {
            timerThread!!.pauseThread()
            timerThread = null
        }

        if (null != timerThread2) {
            timerThread2!!.pauseThread()
            timerThread2 = null
        }
        super.onDestroy()
    }
}
