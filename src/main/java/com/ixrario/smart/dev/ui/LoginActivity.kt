/*
 * Handles password login. On start it shows the agreement dialog, exits the app if the dialog is
 * declined, and prefills the last mobile number saved by a successful login. A shared click
 * listener checks the inputs before calling the password login API, or opens the captcha login,
 * password reset or privacy agreement screens. A success tagged login stores the token and the
 * mobile number, then replaces this screen with the home list.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.response.LoginResp
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.AgreementDialog
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.StatusBarUtils

class LoginActivity: BaseActivity() {

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_login)
        StatusBarUtils.translucentStatusBar(this)
    }

    override fun showInitData() {
        AgreementDialog(this, object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (!result) {
                    MyApplication.instance.exitApplication()
                }
            }
        }).show()
        // Prefills the mobile field with the number stored under login_mobile after the last
        // successful login, if there is one.
        SPUtils.instance?.getString("login_mobile")?.let { findViewById<ClearAbleEditText>(R.id.loginMobile).setText(it) }
    }

    override fun addViewListener() {
        findViewById<Button>(R.id.loginConfirm).setOnClickListener(listener)
        findViewById<TextView>(R.id.captchaRegister).setOnClickListener(listener)
        findViewById<TextView>(R.id.forgetPass).setOnClickListener(listener)
        findViewById<TextView>(R.id.userDeclare).setOnClickListener(listener)
    }

    private val listener = View.OnClickListener {
        // The keyboard is hidden on every click, before the view id is matched.
        CommonUtils.hideSoftInput(this, currentFocus)
        when(it.id) {
            findViewById<Button>(R.id.loginConfirm).id -> {
                // The checks run in order: agreement ticked, mobile valid, password not empty. The
                // first failure stops the click, and checkMobileInputError returning true counts
                // as a failure.
                if (!findViewById<CheckBox>(R.id.userAgree).isChecked) {
                    toast("请勾选同意用户隐私协议")
                    return@OnClickListener
                }
                if (checkMobileInputError(findViewById<ClearAbleEditText>(R.id.loginMobile).text)) return@OnClickListener
                if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.loginPass).text)) {
                    toast("请输入密码")
                    return@OnClickListener
                }
                loginAccount(findViewById<ClearAbleEditText>(R.id.loginMobile).text.toString(), findViewById<ClearAbleEditText>(R.id.loginPass).text.toString())
            }
            findViewById<TextView>(R.id.forgetPass).id -> {
                //忘记密码
                startActivity(Intent(this, ForgetPassActivity::class.java))
            }
            findViewById<TextView>(R.id.captchaRegister).id -> {
                //手机登录
                startActivity(Intent(this, LoginCaptchaActivity::class.java))
                // Unlike the forgot-password branch, this finishes the screen, so going back from
                // captcha login does not return here.
                finish()
            }
            findViewById<TextView>(R.id.userDeclare).id -> {
                startActivity(Intent(this, WebActivity::class.java)
                    .putExtra("title", "隐私协议")
                    .putExtra("url", "http://agreement.example:10000/h5/agreement_gtd.html"))
            }
        }
    }

    private fun loginAccount(mobile: String, pass: String) {
        // The captcha screen fills the third AccountBean argument with its captcha, while this
        // screen sends the password in the second. The tag login routes the success to
        // onApiResponseSuccess.
        val call = RetrofitUtils.debugApi.loginPass(AccountBean(mobile, pass, "", "Android"))
        enqueueCall(call!!, "login")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "login" -> {
                toast(msg)
                // The server message is shown first. Then the token is saved as user_token and the
                // typed mobile as login_mobile, which showInitData reads on the next start.
                val resp = gson.fromJson(data, LoginResp::class.java)
                SPUtils.instance.setString("user_token", resp.token)
                SPUtils.instance.setString("login_mobile", findViewById<ClearAbleEditText>(R.id.loginMobile).text.toString())
                startActivity(Intent(this, HomeListActivity::class.java))
                // Finishing here means going back from the home list does not return to the login
                // form.
                finish()
            }
        }
    }

}
