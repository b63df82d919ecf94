/*
 * Drives the profile, nickname, avatar, logout, account cancellation and mobile-change screens
 * under Robolectric, checking each outcome on screen, in shared preferences and through direct API
 * calls. Each test first logs in a newly made mobile through `Screens.captchaLogin`, then walks
 * the screens with small click, type and read helpers. Results between activities are never
 * delivered by themselves: `answer` takes the request the caller started for a result and feeds it
 * a reply. Polling through `Screens.waitUntil` covers work that finishes after the click.
 */
package com.ixrario.smart.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.UserInfoActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The profile screen and changing the bound mobile, driven through the screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** A mobile no earlier run has used (the stand-in may outlive one run), and how the screens mask it. */
    private var n = 0
    /**
     * Builds an 11-digit mobile from the last seven digits of the clock, times ten, plus a
     * per-instance counter, zero-padded to eight digits; e.g. millis ending 1234567 with n = 0
     * gives "13912345670". The counter separates two calls made within the same millisecond.
     */
    private fun fresh() = "139%08d".format(System.currentTimeMillis() % 10_000_000 * 10 + n++)
    /**
     * Keeps the first three and the last four digits: "13912345670" becomes "139****5670".
     */
    private fun masked(m: String) = m.substring(0, 3) + "****" + m.substring(7)

    private fun api(path: String, body: String, token: String = "") = Screens.api(path, body, token)
    private fun login(mobile: String) = Screens.captchaLogin(mobile)

    private fun info(token: String) = api("engineer/info", "", token).getAsJsonObject("result")
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun clickDialog(id: Int) = Screens.dialog()!!.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Samples pixel (24, 24) of the avatar bitmap and compares blue, green and red (shifts 0, 8,
     * 16) each within 11 of `rgb`. The tolerance absorbs JPEG's lossy colour shifts. If the
     * drawable is not a `BitmapDrawable`, the pixel counts as 0, so only a near-black target could
     * match.
     */
    private fun shows(a: Activity, rgb: Int) = ((a.findViewById<ImageView>(R.id.userHeader).drawable as? BitmapDrawable)?.bitmap
        ?.getPixel(24, 24) ?: 0).let { p -> (0..16 step 8).all { Math.abs((p shr it and 255) - (rgb shr it and 255)) < 12 } }

    /** Answers the activity [a] last started for a result, as that app would. */
    private fun answer(a: Activity, data: (Intent) -> Intent) {
        // Takes the request off the shadow's queue, so each call consumes one pending
        // start-for-result in order.
        val req = shadowOf(a).nextStartedActivityForResult
        // The reply is always `RESULT_OK`; `data` receives the request intent so it can assert on
        // it before building the result.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data(req.intent))
    }

    /** The drawer's avatar opens the profile. */
    private fun profileFromDrawer(): Activity {
        val home = Screens.launch(Intent(app, HomeListActivity::class.java))
        home.findViewById<DrawerLayout>(R.id.drawer).openDrawer(android.view.Gravity.LEFT)
        // Waits before clicking, so the drawer's header view is open when clicked.
        Screens.idle(500)
        click(home, R.id.userHeader)
        return Screens.next(home)
    }

    @Test
    fun profileShowsRenamesChangesAvatarLogsOutAndCancels() {
        val mobile = fresh()
        val token = login(mobile)
        // Gives `home_info` a value before launch, so the later logout check proves that the key
        // is actually removed.
        SPUtils.getInstance().setString("home_info", "{}")
        val ui = profileFromDrawer()
        assertTrue(Screens.describe(ui), Screens.waitUntil { text(ui, R.id.mobile) == masked(mobile) })
        // A new account's default nickname is the fixed prefix plus the mobile's last four digits,
        // e.g. "用户5670".
        assertEquals("用户" + mobile.takeLast(4), text(ui, R.id.nickname))

        // Nickname, through InputEditActivity.
        click(ui, R.id.updateNickname)
        val edit = Screens.next(ui)
        type(edit, R.id.inputEdit, "小王")
        click(edit, R.id.navRight)
        assertTrue(edit.isFinishing)
        // Hands the edit screen's result intent back to the profile, which would otherwise never
        // receive it in this test.
        answer(ui) { shadowOf(edit).resultIntent }
        assertTrue(Screens.waitUntil { text(ui, R.id.nickname) == "小王" })
        // Checks the server too, not only the label, so the rename must have been sent.
        assertEquals("小王", info(token).get("nickname").asString)

        // Avatar: the album, then the crop app writing its output file, then the upload.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(ui, R.id.updateHeader)
        // The second menu entry is the album; the next answer asserts that it started
        // `ACTION_PICK`.
        clickDialog(R.id.dialogMenu2)
        val picked = File(app.cacheDir, "picked.jpg")
        // A solid 40×40 colour, so pixel (24, 24) read by `shows` lies inside it and carries
        // 0x3366CC.
        picked.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        answer(ui) { assertEquals(Intent.ACTION_PICK, it.action); Intent().setData(Uri.fromFile(picked)) }
        // The second request is the crop: the test plays the crop app by copying the picked file
        // to the `EXTRA_OUTPUT` path and replying with an empty intent.
        answer(ui) {
            assertEquals(Uri.fromFile(picked), it.data)
            val out = File(it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
            picked.copyTo(out, overwrite = true)
            Intent()
        }
        assertTrue(Screens.waitUntil { info(token).get("header").let { !it.isJsonNull } })
        val url = info(token).get("header").asString
        assertTrue(url, url.startsWith("http://files.example:9101/api/file/"))
        // Byte equality shows the cropped file was uploaded unchanged, since the copy above wrote
        // the picked bytes verbatim.
        assertArrayEquals(picked.readBytes(), URL(url).readBytes())
        assertTrue(Screens.waitUntil { toast() == "更新成功" })
        // A fresh profile screen shows the avatar from the stand-in's file URL.
        val again = Screens.launch(Intent(app, UserInfoActivity::class.java))
        assertTrue(Screens.waitUntil { shows(again, 0x3366CC) })

        // Log out, then log in again and cancel the account after the password dialog.
        click(again, R.id.exitConfirm)
        clickDialog(R.id.confirmSure)
        // Logout must drop both the token and the cached home info.
        assertFalse(SPUtils.getInstance().containsKey("user_token") || SPUtils.getInstance().containsKey("home_info"))
        assertEquals("LoginActivity", shadowOf(again).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        // Both profile instances must be finishing, the drawer one as well as the relaunched one.
        assertTrue(ui.isFinishing && again.isFinishing)

        val token2 = login(mobile)
        val ui2 = profileFromDrawer()
        assertTrue(Screens.waitUntil { text(ui2, R.id.nickname) == "小王" })
        click(ui2, R.id.cancelUser)
        // This account never had a password set, and the cancellation below succeeds with
        // arbitrary text.
        Screens.dialog()!!.findViewById<EditText>(R.id.inputEdit).setText("any")
        clickDialog(R.id.confirmOk)
        assertTrue(Screens.waitUntil { toast() == "注销成功" })
        assertFalse(SPUtils.getInstance().containsKey("user_token"))
        // Once the account is cancelled, the second token is answered with code -9.
        assertEquals(-9, api("engineer/info", "", token2).get("code").asInt)
    }

    @Test
    fun changeBoundMobileThroughUnbindThenBind() {
        val old = fresh()
        val new = fresh()
        val token = login(old)
        val ui = Screens.launch(Intent(app, UserInfoActivity::class.java))
        assertTrue(Screens.waitUntil { text(ui, R.id.mobile) == masked(old) })
        click(ui, R.id.updateMobile)
        val unbind = Screens.next(ui)
        assertEquals(masked(old), text(unbind, R.id.userMobile))
        click(unbind, R.id.sendCaptcha)
        assertTrue(Screens.waitUntil { !unbind.findViewById<View>(R.id.sendCaptcha).isEnabled })
        // The captcha is read for the mobile it was sent to, after the disabled button shows the
        // send went out.
        type(unbind, R.id.userCaptcha, Screens.captcha(old)!!)
        click(unbind, R.id.btnConfirm)
        // Finishing the unbind screen starts the bind screen, which `Screens.next` then opens.
        assertTrue(Screens.waitUntil { unbind.isFinishing })
        val bind = Screens.next(unbind)
        type(bind, R.id.userMobile, new)
        click(bind, R.id.sendCaptcha)
        assertTrue(Screens.waitUntil { !bind.findViewById<View>(R.id.sendCaptcha).isEnabled })
        type(bind, R.id.userCaptcha, Screens.captcha(new)!!)
        click(bind, R.id.btnConfirm)
        assertTrue(Screens.waitUntil { bind.isFinishing })
        val saved = SPUtils.getInstance().getString("user_token")!!
        // Binding the new mobile issues a different, non-empty token and stores it in place of the
        // old one.
        assertTrue(saved.isNotEmpty() && saved != token)
        assertEquals(new, SPUtils.getInstance().getString("login_mobile"))
        assertEquals(new, info(saved).get("mobile").asString)
    }

    @Test
    fun emptyOrWrongInputChangesNothing() {
        val mobile = fresh()
        val token = login(mobile)
        // Gives this account a password, so the cancellation below has one to reject.
        api("engineer/set-pass", """{"mobile":"$mobile","password":"pw1234"}""", token)
        val ui = Screens.launch(Intent(app, UserInfoActivity::class.java))
        assertTrue(Screens.waitUntil { text(ui, R.id.mobile) == masked(mobile) })
        // An empty nickname keeps the edit screen open with its hint as the message.
        click(ui, R.id.updateNickname)
        val edit = Screens.next(ui)
        type(edit, R.id.inputEdit, "")
        click(edit, R.id.navRight)
        // Lets the posted toast appear before reading it.
        Screens.idle()
        // An empty nickname shows the field's hint as a toast and leaves the edit screen open.
        assertEquals("请输入昵称", toast())
        assertFalse(edit.isFinishing)
        // A wrong password keeps the account, the token and the screen.
        click(ui, R.id.cancelUser)
        Screens.dialog()!!.findViewById<EditText>(R.id.inputEdit).setText("wrong")
        clickDialog(R.id.confirmOk)
        assertTrue(Screens.waitUntil { toast() == "密码错误" })
        assertEquals(token, SPUtils.getInstance().getString("user_token"))
        assertFalse(ui.isFinishing)
        assertEquals(mobile, info(token).get("mobile").asString)
        // A wrong captcha does not lead on to binding a new mobile.
        click(ui, R.id.updateMobile)
        val unbind = Screens.next(ui)
        // A captcha that was never sent; the unbind screen must refuse it and start nothing.
        type(unbind, R.id.userCaptcha, "000000")
        click(unbind, R.id.btnConfirm)
        assertTrue(Screens.waitUntil { toast() == "验证码错误或已过期" })
        assertFalse(unbind.isFinishing)
        assertEquals(null, shadowOf(unbind).nextStartedActivity)
    }
}
