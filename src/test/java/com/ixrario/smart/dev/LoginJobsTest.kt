/*
 * Drives the account screens in Robolectric: password login, captcha login, resetting a forgotten
 * password and setting a password. Each flow starts from LoginActivity with the terms dialog
 * confirmed. It types into EditTexts, clicks through helpers that idle afterwards, and polls with
 * Screens.waitUntil for anything that waits on the cloud. It then checks the started activity, the
 * latest toast and the SPUtils keys user_token and login_mobile. Mobile numbers are built from the
 * clock, so each captcha test registers an account the cloud has not seen. The @After removes the
 * token, so every test starts logged out.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixrario.smart.dev.ui.ForgetPassActivity
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.LoginActivity
import com.ixrario.smart.dev.ui.LoginCaptchaActivity
import com.ixrario.smart.dev.ui.SetPassActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** The account jobs: password login, captcha login, reset a forgotten password, set a password. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Reads Screens.cloudLog when the test class is constructed, so its initialization runs before
     * any test body.
     */
    init { Screens.cloudLog }
    /** Mobiles new to the stand-in (which may outlive one run). */
    private fun mobile(n: Int) = "139%05d%03d".format(System.currentTimeMillis() / 1000 % 100000, n)

    @After fun logOut() = SPUtils.instance.removeKey("user_token")

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Idles after the click so work posted by the click runs before the next assertion.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<TextView>(id).performClick(); Screens.idle() }
    /**
     * Peeks without consuming, so it can be called repeatedly inside waitUntil and again in the
     * assertions.
     */
    private fun started(a: Activity) = shadowOf(a).peekNextStartedActivity()
    /** What a screen started, in the order started (the list screen also asks for a permission). */
    private fun opened(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.toList().reversed()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The login screen with the terms agreed to in its dialog. */
    private fun login(): Activity {
        val a = Screens.launch(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        // The terms dialog must be showing, otherwise the !! throws. After the confirm click no
        // dialog may remain.
        Screens.dialog()!!.findViewById<Button>(R.id.confirmSure).performClick()
        assertNull(Screens.dialog())
        return a
    }

    private fun passLogin(a: Activity, mobile: String, pass: String) {
        type(a, R.id.loginMobile, mobile); type(a, R.id.loginPass, pass)
        // Toggles the agreement. passwordLoginChecks shows that confirm is refused while it is
        // off.
        a.findViewById<TextView>(R.id.userAgree).performClick()
        click(a, R.id.loginConfirm)
    }

    /** Sends a captcha on a screen, waits for it and types it in. */
    private fun captcha(a: Activity, mobileId: Int, captchaId: Int, mobile: String) {
        // Keeps the captcha from before the send, so the later check proves this send issued a new
        // one.
        val old = Screens.captcha(mobile)
        type(a, mobileId, mobile)
        click(a, R.id.sendCaptcha)
        // The send button turning disabled marks that the send was accepted and the countdown
        // started.
        assertTrue(Screens.waitUntil { !a.findViewById<Button>(R.id.sendCaptcha).isEnabled })
        type(a, captchaId, Screens.captcha(mobile).also { assertTrue(it != null && it != old) }!!)
    }

    /** From the login screen to the captcha screen, logged in there; returns the captcha screen. */
    private fun captchaLogin(mobile: String): Activity {
        val l = login()
        click(l, R.id.captchaRegister)
        val a = Screens.next(l)
        assertTrue(a is LoginCaptchaActivity)
        captcha(a, R.id.loginMobile, R.id.loginCaptcha, mobile)
        a.findViewById<TextView>(R.id.userAgree).performClick()
        click(a, R.id.loginConfirm)
        // Waits until confirming on the captcha screen starts another screen.
        assertTrue(Screens.waitUntil { started(a) != null })
        return a
    }

    @Test
    fun passwordLogin() {
        val a = login()
        passLogin(a, "13800000000", "123456")
        assertTrue(Screens.waitUntil { started(a) != null })
        // A successful password login starts HomeListActivity and stores a non-empty user_token.
        assertEquals(HomeListActivity::class.java.name, started(a).component!!.className)
        assertTrue(SPUtils.instance.getString("user_token")!!.isNotEmpty())
        // The password went to the cloud over HTTPS.
        assertTrue(Screens.cloudLog.readLines().last { it.contains("/engineer/login -> ") }.endsWith(" tls"))
        // The login mobile is saved, and a freshly launched login screen is filled with it.
        assertEquals("13800000000", SPUtils.instance.getString("login_mobile"))
        assertTrue(a.isFinishing)
        assertEquals("13800000000", login().findViewById<EditText>(R.id.loginMobile).text.toString())
    }

    @Test
    fun passwordLoginChecks() {
        val a = login()
        type(a, R.id.loginMobile, "13800000000"); type(a, R.id.loginPass, "123456")
        // The agreement is still off, so the first check is the agreement toast.
        click(a, R.id.loginConfirm)
        assertEquals("请勾选同意用户隐私协议", toast())
        // Turns the agreement on once; it stays on for the loop below.
        a.findViewById<TextView>(R.id.userAgree).performClick()
        // The cases are an empty mobile, a 10-digit mobile and an empty password. Their toasts are
        // read straight after the click with no waiting, so these checks run before any request.
        for ((mobile, pass, msg) in listOf(Triple("", "1", "请输入手机号码"), Triple("1380000000", "1", "手机号码位数错误"),
                Triple("13800000000", "", "请输入密码"))) {
            type(a, R.id.loginMobile, mobile); type(a, R.id.loginPass, pass)
            click(a, R.id.loginConfirm)
            assertEquals(msg, toast())
        }
        // A wrong password goes to the cloud, so its toast is polled for. The screen must neither
        // start anything nor finish.
        type(a, R.id.loginPass, "wrong")
        click(a, R.id.loginConfirm)
        assertTrue(Screens.waitUntil { toast() == "密码错误" })
        assertNull(started(a))
        assertFalse(a.isFinishing)
        // Declining the terms exits the app.
        val b = Screens.launch(Intent(a, LoginActivity::class.java))
        // Turns System.exit into a SecurityException that carries the status. checkPermission
        // allows everything else, including removing the manager again in finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // Cancelling the terms dialog on the new screen must reach System.exit(0), which the
        // exception message captures.
        val exit = try { Screens.dialog()!!.findViewById<Button>(R.id.confirmCancel).performClick(); null }
            catch (e: SecurityException) { e.message } finally { System.setSecurityManager(null) }
        assertEquals("exit 0", exit)
        assertTrue(b.isFinishing)
    }

    @Test
    fun captchaLoginOfANewAccount() {
        val a = captchaLogin(mobile(401))
        // The countdown runs on the send button.
        assertTrue(Screens.waitUntil { a.findViewById<Button>(R.id.sendCaptcha).text == "重新获取 58" })
        val home = started(a)
        assertEquals(HomeListActivity::class.java.name, home.component!!.className)
        assertTrue(SPUtils.instance.getString("user_token")!!.isNotEmpty())
        // A new account has no password: the list screen asks for one.
        assertFalse(home.getBooleanExtra("extra", true))
        // Among everything the list screen started, one start must be SetPassActivity.
        assertTrue(Screens.next(a).let { opened(it) }.any { it.component!!.className == SetPassActivity::class.java.name })
    }

    @Test
    fun resetForgottenPassword() {
        val mobile = mobile(403)
        // Registers the account by captcha first, so the reset applies to an existing mobile.
        captchaLogin(mobile)
        val l = login()
        click(l, R.id.forgetPass)
        val a = Screens.next(l)
        assertTrue(a is ForgetPassActivity)
        captcha(a, R.id.userMobile, R.id.userCaptcha, mobile)
        // Mismatched passwords are refused with a toast that appears without polling.
        type(a, R.id.setPass, "newpass1"); type(a, R.id.confirmPass, "newpass2")
        click(a, R.id.btnConfirm)
        assertEquals("两次密码不一致", toast())
        type(a, R.id.confirmPass, "newpass1")
        click(a, R.id.btnConfirm)
        assertTrue(Screens.waitUntil { a.isFinishing })
        // Logs in on the earlier login screen with the new password. Reaching HomeListActivity
        // proves that the reset was stored.
        passLogin(l, mobile, "newpass1")
        assertTrue(Screens.waitUntil { started(l)?.component?.className == HomeListActivity::class.java.name })
    }

    @Test
    fun setPassword() {
        val mobile = mobile(404)
        // The first screen started by the list screen after a new account's captcha login is
        // launched. It must be SetPassActivity.
        val set = Screens.launch(opened(Screens.next(captchaLogin(mobile))).first())
        assertTrue(set is SetPassActivity)
        val token = SPUtils.instance.getString("user_token")
        type(set, R.id.setPass, "setpass1"); type(set, R.id.confirmPass, "setpass2")
        click(set, R.id.btnConfirm)
        assertEquals("两次密码不一致", toast())
        type(set, R.id.confirmPass, "setpass1")
        click(set, R.id.btnConfirm)
        assertTrue(Screens.waitUntil { set.isFinishing })
        // Setting the password leaves the stored token unchanged.
        assertEquals(token, SPUtils.instance.getString("user_token"))
        val l = login()
        passLogin(l, mobile, "setpass1")
        assertTrue(Screens.waitUntil { started(l)?.component?.className == HomeListActivity::class.java.name })
    }
}
