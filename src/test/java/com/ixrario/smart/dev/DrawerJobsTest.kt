/*
 * Drives the home list's drawer from start to finish with Robolectric. A captcha login gives a
 * token, calls through Screens.api set up the server's state, and then the app is started from its
 * launcher intent and tapped through. The first test covers the user header, the agreement page,
 * both answers to an update check with a real download request, and logging out. The second
 * refuses a forced update and catches the process exit, and the third starts with a token the
 * cloud never issued. Every test ends with "user_token" removed, so a login never carries into the
 * next test.
 */
package com.ixrario.smart.dev

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.ixrario.smart.dev.ui.LoginActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.ui.widget.UpdateAppDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.security.Permission

/** The home list's drawer, driven as a person would against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {
    /**
     * Runs after each test, whether it passed or failed, so the next test starts logged out.
     */
    @After fun logOut() = SPUtils.instance.removeKey("user_token")

    private fun post(path: String, body: String, token: String = "") = Screens.api(path, body, token)
    private fun login(mobile: String) = Screens.captchaLogin(mobile)

    /**
     * Starts the app the way the launcher does and lets the splash screen run for 1500 ms of idle
     * time. It returns the activity the splash opened, which the tests expect to be
     * HomeListActivity when a token is stored.
     */
    private fun homeList(): Activity {
        val splash = Screens.launch(RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!)
        Screens.idle(1500)
        return Screens.next(splash)
    }

    /**
     * performClick returns true only when a click listener handled the tap, so a view with no
     * listener fails here instead of silently doing nothing.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    /**
     * Same check on a view of the dialog Screens reports; the !! fails at once when no dialog is
     * shown.
     */
    private fun clickDialog(id: Int) = assertTrue(Screens.dialog()!!.findViewById<View>(id).performClick())

    @Test
    fun drawerShowsTheUserOpensTheAgreementUpdatesAndExits() {
        val token = login("13900070001")
        // The header is set in the cloud before the list opens, so the drawer can show it on its
        // first load.
        post("engineer/update-info", """{"param":"header","text":"http://files.example:9101/icons/me.png"}""", token)
        val home = homeList()
        assertEquals("HomeListActivity", home.javaClass.simpleName)
        val header = home.findViewById<ImageView>(R.id.userHeader)
        // The same image is fetched straight from the local port. The header's bitmap is compared
        // with it at one pixel rather than as an object, because the app decodes its own copy.
        val served = BitmapFactory.decodeStream(URL("http://127.0.0.1:9101/icons/me.png").openStream())
        // The expected label ends with 0001, the same four digits that end the mobile used for
        // this login.
        assertTrue(Screens.waitUntil { home.findViewById<TextView>(R.id.userMobile).text == "用户0001" })
        assertTrue(Screens.waitUntil { (header.drawable as? BitmapDrawable)?.bitmap?.getPixel(1, 1) == served.getPixel(1, 1) })
        assertEquals("1.0", home.findViewById<TextView>(R.id.version).text.toString())

        click(home, R.id.agreement)
        val web = Screens.next(home)
        assertEquals("WebActivity", web.javaClass.simpleName)
        assertEquals("隐私协议", web.findViewById<TextView>(R.id.navTitle).text.toString())
        assertEquals("http://docs.example:10000/h5/agreement_gtd.html",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        post("admin/version", "{}", token)   // data.json's version, the app's own
        click(home, R.id.updateVersion)
        assertTrue(Screens.waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" })
        val apk = "http://files.example:9101/apk/smart-installer-2.0.apk"
        // versionCode 2 is above the app's own, so this time the update dialog appears instead of
        // the toast.
        post("admin/version", """{"versionCode":2,"versionName":"2.0","versionLog":"修复","url":"$apk"}""", token)
        click(home, R.id.updateVersion)
        assertTrue(Screens.waitUntil { Screens.dialog() is UpdateAppDialog })
        // The dialog's first four texts are a title carrying versionName 2.0, the versionLog, and
        // the two buttons.
        assertEquals(listOf("新版本 v2.0", "修复", "取消", "更新"), Screens.texts(home).take(4))
        // The property must be cleared in finally. If it were left set, every later test in the
        // same JVM would bind real services too.
        System.setProperty("robolectric.bindRealServices", "true")   // DownloadService is bound for real
        try {
            clickDialog(R.id.update_ok)
            Screens.idle()
        } finally {
            System.clearProperty("robolectric.bindRealServices")
        }
        val dm = shadowOf(home.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The DownloadManager shadow records exactly one request, and its URI is the url sent with
        // the version.
        assertEquals(1, dm.requestCount)
        assertEquals(apk, shadowOf(dm.getRequest(0)).uri.toString())
        clickDialog(R.id.confirmSure)   // 后台下载

        // Logging out asks first. Confirming removes the token, starts LoginActivity and finishes
        // the list.
        click(home, R.id.exitConfirm)
        assertEquals("是否退出当前账号？", Screens.texts(home).first())
        clickDialog(R.id.confirmSure)
        assertFalse(SPUtils.getInstance().containsKey("user_token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun aForcedUpdateShownAtStartExitsWhenRefused() {
        val token = login("13900070002")
        post("admin/version", """{"versionCode":2,"versionName":"2.0","forceUpdate":true}""", token)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val home = homeList()
        assertTrue(Screens.waitUntil { Screens.dialog() is UpdateAppDialog })
        // With forceUpdate set, the cancel button of the update dialog reads 退出.
        assertEquals("退出", Screens.dialog()!!.findViewById<TextView>(R.id.update_cancel).text.toString())
        var exited: Int? = null
        // This SecurityManager turns System.exit into a SecurityException after recording the
        // status. checkPermission is overridden empty, so installing the manager blocks nothing
        // else. The catch swallows that exception, and finally removes the manager so later code
        // can exit normally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exited = status; throw SecurityException("exit") }
        })
        try {
            clickDialog(R.id.update_cancel)
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // Status 0 shows that refusing the update called System.exit(0); the list is also
        // finishing.
        assertEquals(0, exited)
        assertTrue(home.isFinishing)
    }

    @Test
    fun anExpiredTokenIsDroppedAndLoginComesUp() {
        Screens.cloudLog
        // A token the cloud never issued is written straight into preferences, so the list starts
        // as if logged in.
        SPUtils.getInstance().setString("user_token", "made-up-token")
        val home = homeList()
        assertEquals("HomeListActivity", home.javaClass.simpleName)
        // The token goes once the list's call is answered. The list then starts LoginActivity and
        // finishes itself.
        assertTrue(Screens.waitUntil { !SPUtils.getInstance().containsKey("user_token") })
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
        // The login screen over it pauses the list, as on a device: that cancels its other calls,
        // which would answer -9 later and drop the next login's token.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)
    }
}
