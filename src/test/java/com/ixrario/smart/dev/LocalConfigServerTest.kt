package com.ixrario.smart.dev

import android.os.Looper
import com.google.gson.JsonParser
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.PanelJsonEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.andserver.service.AndServerListener
import com.ixrario.smart.dev.andserver.service.ServerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The phone's config server, as the host fetches from it after a 1003 command. */
@RunWith(RobolectricTestRunner::class)
class LocalConfigServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ServerManager(app)
    private var started = false
    private var stopped = false

    /**
     * Returns the status code and the body. For status 400 and above the body is read from
     * errorStream, because HttpURLConnection's inputStream throws for error statuses. A null
     * stream gives "".
     */
    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
    }

    /**
     * Polls for up to 10 seconds, every 20 ms, running pending main-looper tasks each round so
     * that work posted there can run. The final assertTrue fails the test if the condition never
     * held.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @After
    fun stop() {
        server.stopServer()
        waitFor { stopped }
    }

    @Test
    fun servesTheHomeBuiltFromTheDatabase() {
        val session = DbManager.getDaoSession(app)
        // Empties every DAO table first, so the rows inserted below are the only ones and index 0
        // of each returned array is the inserted row.
        session.allDaos.forEach { it.deleteAll() }
        session.roomEntityDao.insert(RoomEntity(null, 2, 7, 2, 1, "客厅", null, 1, "1F", 0, false, 0))
        session.deviceEntityDao.insert(DeviceEntity().apply { deviceId = 5; homeId = 7; roomId = 2; name = "吊灯"; productId = 1; typeId = 1; st = 1; si = 3 })
        // Scene 11, with 0 as its third field, is expected under hostScenes. Scene 12, with 1, is
        // expected under videoScenes.
        session.sceneEntityDao.insert(SceneEntity(11, 7, 0, "{\"sceneId\":11}"))
        session.sceneEntityDao.insert(SceneEntity(12, 7, 1, "{\"sceneId\":12}"))
        session.panelJsonEntityDao.insert(PanelJsonEntity(21, 7, 0, "{\"panelId\":21}"))

        // The listener is set before register and startServer, so the start callback reaches the
        // flag that waitFor checks.
        server.setAndServerListener(object : AndServerListener {
            override fun onServerStart(hostAddress: String) { started = true }
            override fun onServerError(errorString: String) {}
            override fun onServerStop() { stopped = true }
        })
        server.register()
        server.startServer()
        waitFor { started }

        val profile = JsonParser.parseString(get("/api/profile/7").second).asJsonObject
        assertEquals("客厅", profile["rooms"].asJsonArray[0].asJsonObject["name"].asString)
        assertEquals("吊灯", profile["devices"].asJsonArray[0].asJsonObject["deviceName"].asString)
        val scenes = JsonParser.parseString(get("/api/scene/7").second).asJsonObject
        assertEquals("{\"sceneId\":11}", scenes["hostScenes"].asJsonArray[0].asString)
        assertEquals("{\"sceneId\":12}", scenes["videoScenes"].asJsonArray[0].asString)
        // The panel endpoint returns a bare JSON array whose element is the stored panel JSON as a
        // quoted string, not as a nested object.
        assertEquals("[\"{\\\"panelId\\\":21}\"]", get("/api/panel/7").second)
        // A home id that is not a number must give an error status; get then reads the body from
        // errorStream.
        assertTrue(get("/api/profile/abc").first >= 400)
    }
}
