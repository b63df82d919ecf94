package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.KeyEvent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.SeekBar
import com.bigkoo.pickerview.lib.WheelView
import com.google.android.material.tabs.TabLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.AmBean
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.HomeInfoActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A home on the cloud stand-in with the given devices, opened as HomeListActivity opens it
 * (HomeInfoActivity downloads the rows into the local DB and subscribes KeepService to the home's
 * state reports); the app is not on the host's LAN, so every control goes to the cloud.
 */
class CloudHome(vararg devices: String) {
    val app get() = RuntimeEnvironment.getApplication()
    val sn = "SN" + System.nanoTime()
    val token = Screens.captchaLogin("137%08d".format(System.nanoTime() / 1000 % 100_000_000))
    val homeId: Long = api("home/create", """{"name":"测试家","deviceSn":"$sn","city":"上海","latitude":31.23,"longitude":121.47}""")
        .getAsJsonObject("result").get("homeId").asLong
    val dao: DeviceEntityDao = DbManager.getDaoSession(app).deviceEntityDao
    val rows: List<DeviceEntity>

    init {
        // Each device: "st name [deviceType [productId [otherConfig]]]", si numbered from 1.
        api("home/upload/devices", devices.mapIndexed { i, d ->
            val f = d.split(" ", limit = 5)
            """{"homeId":$homeId,"st":${f[0]},"si":${i + 1},"deviceName":"${f[1]}","deviceType":${f.getOrElse(2) { "0" }},
               "addr":${i + 1},"channel":1,"brand":0,"productId":${f.getOrElse(3) { "0" }},"otherConfig":${Gson().toJson(f.getOrNull(4))}}"""
        }.joinToString(",", "[", "]"))
        SPUtils.getInstance().setString("home_info",
            """{"homeId":$homeId,"homeNo":"测试家","deviceSn":"$sn","province":"上海","city":"上海","area":"黄浦","latitude":31.23,"longitude":121.47}""")
        Screens.launch(Intent(app, HomeInfoActivity::class.java))
        check(Screens.waitUntil { dao.queryBuilder().where(DeviceEntityDao.Properties.HomeId.eq(homeId)).count() == devices.size.toLong() })
        rows = dao.queryBuilder().where(DeviceEntityDao.Properties.HomeId.eq(homeId)).orderAsc(DeviceEntityDao.Properties.Si).list()
    }

    fun api(path: String, body: String) = Screens.api(path, body, token)

    /** The screen DeviceUtils opens for a row, with its detail fetched. */
    fun open(row: DeviceEntity): Activity = Screens.launch(DeviceUtils.getDeviceIntent(app, row)).also { Screens.waitUntil(300) { false } }

    /** Every (fn, fv) the stand-in passed on for a device, in order, one list per command. */
    fun sent(row: DeviceEntity): List<List<Pair<Int, Int>>> = Screens.cloudLog.readLines()
        .filter { it.startsWith("host device/control") }
        .map { JsonParser.parseString(it.substring(it.indexOf('{'))).asJsonObject }
        .filter { it.get("deviceSn").asString == sn }
        .map { c -> (c.getAsJsonArray("controls")?.map { it.asJsonObject } ?: listOf(c)) }
        .map { l -> l.filter { it.get("st").asInt == row.st && it.get("si").asInt == row.si }.map { it.get("fn").asInt to it.get("fv").asInt } }
        .filter { it.isNotEmpty() }

    /** Does [action] and waits for the device's next command to reach the stand-in; returns it. */
    fun next(row: DeviceEntity, action: () -> Unit): List<Pair<Int, Int>> {
        val n = sent(row).size
        action()
        assertTrue("command ${n + 1} of ${row.name}: ${sent(row)}", Screens.waitUntil { sent(row).size > n })
        return sent(row)[n]
    }

    /** Taps each view in turn, each after the previous command arrived: the commands. */
    fun taps(row: DeviceEntity, a: Activity, vararg ids: Int) = ids.map { id -> next(row) { Touch.tap(a, id) } }

    /** Another phone (or the host itself) changes a device: the state report reaches this screen. */
    fun reportFromElsewhere(row: DeviceEntity, fn: Int, fv: Int) {
        api("device/control/debug", """{"projectCode":"SH-COMPANY","deviceSn":"$sn","st":${row.st},"si":${row.si},"fn":$fn,"fv":$fv}""")
    }

    /** The host reports a reading or state of its own (a sensor, a meter) on the home's upload topic. */
    fun hostReports(row: DeviceEntity, fn: Int, fv: Int, type: Int = 0) = MqttClient("tcp://mqtt.example:1883", "host$sn", MemoryPersistence()).run {
        connect()
        publish("FMQ/SH-COMPANY/$sn/UPLOAD/2002", MqttMessage("""{"time":"","payload":{"st":${row.st},"si":${row.si},"fn":$fn,"fv":$fv,"type":$type}}""".toByteArray()))
        disconnect()
        close()
    }

    /** The row's stored state, as KeepService keeps it from the reports (the download leaves it "" until one comes). */
    fun param(row: DeviceEntity, fn: Int): Int? = dao.load(row.id).paramJson?.takeIf { it.isNotEmpty() }?.let {
        JsonParser.parseString(it).asJsonObject.get("$fn")?.asInt
    }
}

/** A person's taps and drags on a control screen. */
object Touch {
    fun tap(v: View) {
        v.isPressed = true
        v.performClick()
        v.isPressed = false
        Screens.idle()
    }

    fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))

    /** A one-finger drag over the screen by (dx, dy) pixels, as the gesture detector sees it. */
    fun drag(a: Activity, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = 200f
        val y = 300f
        fun ev(action: Int, dt: Long, f: Float) = MotionEvent.obtain(t, t + dt, action, x + dx * f, y + dy * f, 0)
        a.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0f))
        for (i in 1..4) a.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100L * i, i / 4f))
        a.onTouchEvent(ev(MotionEvent.ACTION_UP, 600, 1f))
        Screens.idle()
    }
}

/** Controlling each kind of device from its screen, through the cloud. */
@RunWith(RobolectricTestRunner::class)
class ControlJobsTest {
    @After fun leaveTheHome() = SPUtils.instance.run { removeKey("user_token"); removeKey("home_info") }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun checked(a: Activity, id: Int) = a.findViewById<CompoundButton>(id).isChecked
    private fun one(vararg c: Pair<Int, Int>) = c.map { listOf(it) }

    @Test
    fun lampsSwitchDimColourAndWhite() {
        val speed = """0 0 {"speed":16}"""
        val home = CloudHome("10101 吊灯", "10201 调光灯 $speed", "10301 色温灯 $speed", "10401 彩灯5 $speed", "10501 彩灯4 $speed", "10601 彩灯6 $speed")
        // Screen, the function that carries the speed, the white-mode brightness function.
        val screens = listOf(Triple("LampActivity", 0, 0), Triple("Lamp2Activity", 3, 0), Triple("Lamp3Activity", 4, 0),
            Triple("Lamp5Activity", 6, 5), Triple("Lamp4Activity", 5, 0), Triple("Lamp6Activity", 7, 6))
        for ((row, s) in home.rows.zip(screens)) {
            val (name, speedFn, whiteFn) = s
            val a = home.open(row)
            assertEquals(name, a.javaClass.simpleName)
            // Power on: the power value, on the dimmers after the lamp's speed.
            assertEquals(name, if (speedFn == 0) listOf(1 to 1) else listOf(speedFn to 16, 1 to 1), home.taps(row, a, R.id.lampPower).single())
            // The host's report comes back to the row.
            assertTrue(name, Screens.waitUntil { home.param(row, 1) == 1 })
            if (name == "LampActivity") {
                assertEquals(one(1 to 0), home.taps(row, a, R.id.lampPower))
            } else {
                // Drag up: brightness (red on the colour lamps).
                assertTrue(name, home.next(row) { Touch.drag(a, 20f, -120f) }.toMap().getValue(2) > 0)
                // Drag sideways: the colour temperature, or round the colour wheel.
                if (name != "Lamp2Activity") {
                    val c = home.next(row) { Touch.drag(a, 120f, 20f) }.toMap()
                    assertTrue("$name $c", c.getValue(3) > 0 || c.getOrDefault(4, 0) > 0)
                }
                if (whiteFn > 0) {
                    Touch.tap(a, R.id.cw)
                    val w = home.next(row) { Touch.drag(a, 20f, -60f) }.toMap()
                    assertTrue("$name $w", w.getValue(whiteFn) > 0 && w.getValue(2) == 0)
                }
            }
            // Switched off elsewhere: the screen follows the report.
            home.reportFromElsewhere(row, 1, 0)
            assertTrue(name, Screens.waitUntil { !checked(a, R.id.lampPower) })
        }
    }

    @Test
    fun curtainsSwitchesAndLock() {
        val home = CloudHome("20101 窗帘", "20401 百叶帘", "20301 卷帘", "90101 点动开关", "100201 门锁")
        val (curtain, blind, rolling, point, lock) = home.rows
        for (row in listOf(curtain, blind, rolling, point, lock)) {
            val a = home.open(row)
            if (row == curtain) {
                // The host reports how far it is open.
                home.hostReports(row, 2, 40)
                assertTrue(Screens.waitUntil { text(a, R.id.percent) == "40%" })
            }
            assertEquals(a.javaClass.simpleName, one(1 to 1, 1 to 0), home.taps(row, a, R.id.openCur, R.id.closeCur))
            when (row) {
                lock -> {
                    // Only 已关 is ticked; a report of the lock opened elsewhere, and the state stored from it, tick 已开.
                    assertTrue(Screens.waitUntil { !checked(a, R.id.open) && checked(a, R.id.close) && home.param(row, 1) == 0 })
                    home.reportFromElsewhere(row, 1, 1)
                    assertTrue(Screens.waitUntil { checked(a, R.id.open) && !checked(a, R.id.close) && home.param(row, 1) == 1 })
                    assertTrue(checked(home.open(row), R.id.open))
                    continue
                }
                else -> assertEquals(one(1 to 2), home.taps(row, a, R.id.stopCur))
            }
            when (row) {
                curtain -> {
                    // A drag sets how far; the motor limits on their own screen.
                    assertEquals(2, home.next(row) { Touch.drag(a, 20f, -60f) }.single().first)
                    Touch.tap(a, R.id.config)
                    val test = Screens.next(a)
                    assertEquals("CurTestActivity", test.javaClass.simpleName)
                    assertEquals(one(4 to 1, 4 to 3, 5 to 1), home.taps(row, test, R.id.upLimit, R.id.clearLimit, R.id.reverse))
                }
                blind -> assertEquals(listOf(6 to 50), home.next(row) {
                    (a.findViewById<View>(R.id.angleIndicator) as TabLayout).getTabAt(2)!!.select()
                })
                point -> {
                    // Keep time: 1 min 30 s.
                    Touch.tap(a, R.id.updateKeep)
                    Screens.dialog()!!.findViewById<WheelView>(R.id.timerMinute).currentItem = 1
                    Screens.dialog()!!.findViewById<WheelView>(R.id.timerSecond).currentItem = 30
                    assertEquals(listOf(2 to 90), home.next(row) { Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick() })
                    assertEquals("90", text(a, R.id.keepTime))
                }
            }
        }
    }

    @Test
    fun climateControlsAndReadings() {
        val home = CloudHome("30101 空调", "40101 新风", "50101 地暖", "60101 空气监测", "110101 电表")
        val (ac, fresh, heating, monitor, kwh) = home.rows
        var a = home.open(ac)
        assertEquals(one(1 to 1, 3 to 1, 3 to 0), home.taps(ac, a, R.id.airPower, R.id.modelHot, R.id.modelCool))
        // The other modes, from the mode menu.
        Touch.tap(a, R.id.modelMenu)
        val modes = shadowOf(home.app).latestPopupWindow.contentView.findViewById<ListView>(R.id.modelList)
        assertEquals(listOf(3 to 2), home.next(ac) { modes.performItemClick(null, 3, 0) })
        assertEquals("通风", text(a, R.id.paramModel))
        assertEquals(listOf(4 to 1), home.next(ac) {
            a.findViewById<SeekBar>(R.id.windSpeed).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        })
        assertEquals(2, home.next(ac) { Touch.drag(a, 20f, -60f) }.single().first)
        // Locked: power stays as it was and nothing is sent.
        Touch.tap(a, R.id.modelLock)
        Touch.tap(a, R.id.airPower)
        assertTrue(checked(a, R.id.airPower))
        // The room temperature the host reports, in tenths.
        home.hostReports(ac, 5, 253)
        assertTrue(Screens.waitUntil { text(a, R.id.tempNow) == "25.3℃" })
        assertEquals(6, home.sent(ac).size)

        a = home.open(fresh)
        assertEquals(one(1 to 1, 3 to 3), home.taps(fresh, a, R.id.airPower, R.id.windHigh))
        assertEquals(listOf(2 to 3), home.next(fresh) { Touch.drag(a, 20f, -60f) })
        home.hostReports(fresh, 5, 45)
        assertTrue(Screens.waitUntil { text(a, R.id.paramWet) == "45%" })

        a = home.open(heating)
        assertEquals(one(1 to 1), home.taps(heating, a, R.id.heatingPower))
        assertEquals(2, home.next(heating) { Touch.drag(a, 20f, -60f) }.single().first)

        // The monitor and the meter only show what the host reports.
        a = home.open(monitor)
        home.hostReports(monitor, 1, 2356)
        home.hostReports(monitor, 5, 800)
        val cells = a.findViewById<GridView>(R.id.cellList).adapter
        assertTrue(Screens.waitUntil { (cells.getItem(0) as AmBean).value == "23.6" && (cells.getItem(4) as AmBean).value == "800" })
        a = home.open(kwh)
        home.hostReports(kwh, 1, 12345)
        home.hostReports(kwh, 2, 2205)
        assertTrue(Screens.waitUntil { text(a, R.id.totalValue) == "123.45" && text(a, R.id.realVt) == "220.5" })
    }

    @Test
    fun mediaRemotesLearnModeAndSavedNames() {
        val home = CloudHome("80301 电视", "80401 影碟机", "80201 电影机", "70101 音乐", "70127 音乐127", "80501 KTV", "80101 投影", "120101 视频矩阵")
        for (row in home.rows.dropLast(1)) {
            val a = home.open(row)
            assertEquals(a.javaClass.simpleName, one(1 to 1, 1 to 0), home.taps(row, a, R.id.powerOn, R.id.powerOff))
            val study = a.findViewById<CompoundButton?>(R.id.study)
            if (study != null) {
                // Learn mode: the host learns the key under its code plus 100.
                study.isChecked = true
                assertEquals(one(101 to 1), home.taps(row, a, R.id.powerOn))
            }
        }
        // The track names of MusicPlayer127 are kept with the device.
        val music = home.rows[4]
        var a = home.open(music)
        val list = a.findViewById<GridView>(R.id.musicList)
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 0)
        Screens.dialog()!!.findViewById<EditText>(R.id.dialogInput).setText("晨曲")
        Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()
        assertEquals(listOf(6 to 2), home.next(music) { list.performItemClick(null, 1, 0) })
        a = home.open(music)
        assertEquals("晨曲", (a.findViewById<GridView>(R.id.musicList).adapter.getItem(1) as KeyCell).name)
        // The matrix's input and output counts are kept with the device.
        val matrix = home.rows[7]
        a = home.open(matrix)
        for ((set, n) in listOf(R.id.videoInSet to 8, R.id.videoOutSet to 4)) {
            Touch.tap(a, set)
            Screens.dialog()!!.findViewById<GridView>(R.id.keyList).performItemClick(null, n - 1, 0)
            Screens.idle()
        }
        assertEquals(mapOf("in" to 8.0, "out" to 4.0), Gson().fromJson(home.dao.load(matrix.id).otherConfig, Map::class.java))
        a = home.open(matrix)
        assertEquals(listOf("8", "4"), listOf(text(a, R.id.videoIn), text(a, R.id.videoOut)))
    }

    @Test
    fun gearOpensTheSettingsForTheType() {
        val home = CloudHome("10101 KNX灯 1", "10102 485灯 2", "10103 232灯 3", "10104 网关灯 6", "10105 总线灯 0")
        val settings = listOf("KnxDeviceSetActivity", "Device485SetActivity", "Device232SetActivity", "GatewayGroupSetActivity", "DeviceSetActivity")
        for ((row, name) in home.rows.zip(settings)) {
            val a = home.open(row)
            Touch.tap(a, R.id.navIcon)
            val set = shadowOf(a).nextStartedActivity
            assertEquals(name, set.component!!.className.substringAfterLast('.'))
            assertEquals(row.id, set.getLongExtra("extra", 0))
        }
    }
}
