package com.ixrario.smart.dev

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
    private var keepService: KeepService? = null

    /**
     * Robolectric runs no bound service by itself: hand screens that bind KeepService the real one.
     * The previous test's service is destroyed first, so that its timer, MQTT client and UDP port
     * don't outlive it.
     */
    private fun joinKeepService() {
        val app = RuntimeEnvironment.getApplication()
        if (keepServiceApp === app) return
        keepServiceApp = app
        keepService?.onDestroy()
        val intent = Intent(app, KeepService::class.java)
        val binder = Robolectric.setupService(KeepService::class.java).also { keepService = it }.onBind(intent)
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

    /** Whether something on this machine accepts connections on [port]. */
    fun listening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }
}
