package com.ixrario.smart.dev

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixrario.smart.dev.service.KeepService
import com.ixrario.smart.dev.utils.SPUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration

/** Drives the app's screens the way a person would, and starts the stand-ins they talk to. */
object Screens {
    init {
        // Retrofit picks its platform once, by java.vm.name: made to see a device's "Dalvik" so
        // that its answers come back on the main looper, as on a phone, not on OkHttp's threads.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
    }

    /** Launches the activity an intent names, as the system would, and lets it settle. */
    fun launch(intent: Intent): Activity {
        joinKeepService()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    private var keepServiceApp: Any? = null

    /** Robolectric runs no bound service by itself: hand screens that bind KeepService the real one. */
    private fun joinKeepService() {
        val app = RuntimeEnvironment.getApplication()
        if (keepServiceApp === app) return
        keepServiceApp = app
        val intent = Intent(app, KeepService::class.java)
        val binder = Robolectric.setupService(KeepService::class.java).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
    }

    /** Follows the last activity that [from] started. */
    fun next(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity!!)

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Waits for work on other threads (network calls) whose answers come back to the main thread. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a person sees on the screen, the open dialog's first. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        dialog()?.window?.decorView?.let { collect(it, out) }
        collect(activity.window.decorView, out)
        return out
    }

    private fun collect(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) (v.text?.toString() ?: "").ifBlank { v.hint?.toString() }?.takeIf { it.isNotBlank() }?.let { out += it }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    fun describe(activity: Activity) = "screen: ${activity.javaClass.simpleName}\n" +
            (dialog()?.let { "dialog: ${it.javaClass.simpleName}\n" } ?: "") +
            texts(activity).joinToString("\n") { "  $it" }

    /** The cloud stand-in on 127.0.0.1:9101 (stubs/cloud), started once if nothing listens there. */
    val cloudLog: File by lazy {
        val log = File("target/cloud.log")
        if (!listening(9101)) {
            val p = ProcessBuilder("python3", "stubs/cloud/server.py", "--port", "9101", "--log", log.path)
                .redirectErrorStream(true).redirectOutput(File("target/cloud.out")).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            check(waitUntil { listening(9101) }) { "the cloud stand-in did not start" }
        }
        log
    }

    /** Setup over plain HTTP: a POST (a GET when body is empty) to the stand-in's API, returning its envelope. */
    fun api(path: String, body: String, token: String = ""): JsonObject {
        cloudLog
        val c = URL("http://devices.example:9101/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = if (body.isEmpty()) "GET" else "POST"
        c.setRequestProperty("Authorization", token)
        c.setRequestProperty("Content-Type", "application/json")
        if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
    }

    /** Logs a mobile in with its captcha; the token goes into SPUtils as after LoginCaptchaActivity. */
    fun captchaLogin(mobile: String): String {
        api("engineer/captcha", """{"mobile":"$mobile","type":"login"}""")
        val token = api("engineer/login-captcha", """{"mobile":"$mobile","captcha":"${captcha(mobile)}"}""")
            .getAsJsonObject("result").get("token").asString
        SPUtils.getInstance().setString("user_token", token)
        return token
    }

    /** The captcha the stand-in last "texted" to a mobile. */
    fun captcha(mobile: String): String? = cloudLog.readLines().lastOrNull { it.startsWith("captcha $mobile ") }?.split(" ")?.get(2)

    private fun listening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }

    private fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun lists(root: View): List<AbsListView> = if (root.visibility != View.VISIBLE) emptyList()
        else if (root is AbsListView) listOf(root)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { lists(root.getChildAt(it)) } else emptyList()

    /** The view showing [text], in the open dialog first, waiting for it to show (scrolling a list down to it). */
    fun view(a: Activity, text: String): View {
        var v: View? = null
        waitUntil {
            val root = dialog()?.window?.decorView
            v = root?.let { find(it, text) } ?: find(a.window.decorView, text)
            if (v == null) lists(root ?: a.window.decorView).forEach { it.setSelection(minOf(it.lastVisiblePosition + 1, it.count - 1)) }
            v != null
        }
        return v ?: throw AssertionError("no \"$text\" in\n" + describe(a))
    }

    /** Taps what shows [text]: its own or its row's click, or its list's item click. */
    fun tap(a: Activity, text: String) {
        var v: View = view(a, text)
        while (true) {
            if (v.hasOnClickListeners() || v is CompoundButton) { v.performClick(); break }
            val p = v.parent
            if (p is AdapterView<*>) { p.performItemClick(v, p.getPositionForView(v), 0); break }
            v = p as View
        }
        idle()
    }

    fun click(a: Activity, id: Int) {
        val v = a.findViewById<View>(id)
        check(v.performClick() || v is CompoundButton) { "nothing listens on ${v.javaClass.simpleName}" }
        idle()
    }

    /** Opens the screen [from] started for a result, lets [act] work on it, and hands its result back. */
    fun pick(from: Activity, act: (Activity) -> Unit) {
        val req = shadowOf(from).peekNextStartedActivityForResult()!!
        val child = next(from)
        act(child)
        check(child.isFinishing) { "${child.javaClass.simpleName} did not return" }
        shadowOf(from).receiveResult(req.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }
}
