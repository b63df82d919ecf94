package com.ixrario.smart.dev

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.elvarel.frame.ui.widget.MenuListDialog
import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.andserver.service.ServerManager
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.service.InitStateService
import com.ixrario.smart.dev.service.KeepService
import com.ixrario.smart.dev.ui.ChangeAddressActivity
import com.ixrario.smart.dev.ui.ChangeChannelActivity
import com.ixrario.smart.dev.ui.CommonActivity
import com.ixrario.smart.dev.ui.HomeInfoActivity
import com.ixrario.smart.dev.ui.HomeNewActivity
import com.ixrario.smart.dev.ui.HomeSnwActivity
import com.ixrario.smart.dev.ui.LampActivity
import com.ixrario.smart.dev.ui.MainActivity
import com.ixrario.smart.dev.ui.SceneListActivity
import com.ixrario.smart.dev.ui.SensorConfigActivity
import com.ixrario.smart.dev.ui.fragment.SceneHostFragment
import com.ixrario.smart.dev.utils.SPUtils
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The host stand-in (stubs/host) on 127.0.0.2, started once (serial HOST0007) when none answers there. */
internal object Host {
    const val IP = "127.0.0.2"
    /**
     * Passed to the process as --log; received() and the config-server test read it.
     */
    val log = File("target/host.log")

    /** The serial of the host answering discovery on [IP]. */
    val sn: String by lazy {
        // An already running host is reused. Being lazy, the probe and start happen once per JVM,
        // not once per test instance.
        ask() ?: run {
            // Needs python3 on the PATH; the process's stdout and stderr are merged into
            // target/host.out.
            val p = ProcessBuilder("python3", "stubs/host/host.py", "--sn", "HOST0007", "--ip", IP, "--log", log.path)
                .redirectErrorStream(true).redirectOutput(File("target/host.out")).start()
            // Nothing else stops the process, so it is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            var sn: String? = null
            // Each poll calls ask(), which can take up to its 300 ms timeout. The also captures
            // the serial so the loop ends with it set. If the wait runs out, check throws
            // IllegalStateException with this message.
            check(Screens.waitUntil { ask().also { sn = it } != null }) { "the host stand-in did not start" }
            // Non-null here, because the wait only succeeds once ask() returned a serial.
            sn!!
        }
    }

    /**
     * A fresh socket on an ephemeral port for each probe, closed by use.
     */
    private fun ask(): String? = DatagramSocket().use { s ->
        s.soTimeout = 300
        // 15 is the byte length of the ASCII probe text; the host listens on port 9999.
        s.send(DatagramPacket("AMXBOX_IP_FOUND".toByteArray(), 15, InetAddress.getByName(IP), 9999))
        try {
            val p = DatagramPacket(ByteArray(1024), 1024).also { s.receive(it) }
            // The serial follows the 6-character "SM_ID:" prefix on the first line that has it;
            // for example, "SM_ID:HOST0007" gives "HOST0007". A reply without such a line makes
            // first() throw, which ends as null, the same as a timeout.
            String(p.data, 0, p.length).lines().first { it.startsWith("SM_ID:") }.substring(6)
        } catch (e: Exception) { null }
    }

    /** The commands of one type the stand-in has logged ("recv <type> <json>"), oldest first. */
    fun received(type: String): List<JsonObject> = log.readLines().filter { it.startsWith("recv $type ") }
        .map { JsonParser.parseString(it.substring(6 + type.length)).asJsonObject }
}

/** The LAN jobs: the keep service over MQTT, finding the host, LAN control, the config server, discovery, states. */
@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    /**
     * The Robolectric application, used for intents, binding and the database.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    /**
     * A getter, so each use asks DbManager for the session again instead of holding a DAO.
     */
    private val dao: DeviceEntityDao get() = DbManager.getDaoSession(app).deviceEntityDao
    /**
     * Counter that makes each login's phone number differ within one test.
     */
    private var mobile = 0
    /**
     * Touching Host.sn before any test body finds or starts the host; Screens.cloudLog is touched
     * the same way.
     */
    init { Screens.cloudLog; Host.sn }

    /**
     * Clears the login token after each test, so the next test starts logged out.
     */
    @After fun logOut() = SPUtils.instance.removeKey("user_token")

    /** A home in the cloud whose host is the stand-in, with a lamp (st 10100, si 7), made the current home. */
    private fun home(sn: String = Host.sn): HomeBean {
        // The number is "136", then the current epoch second mod 100000 padded to 5 digits, then
        // the counter padded to 3. For example, second 1234 and the first call give "13601234001".
        val token = Screens.captchaLogin("136%05d%03d".format(System.currentTimeMillis() / 1000 % 100000, ++mobile))
        // Creates the cloud home bound to serial sn and takes its homeId from the result.
        val h = Screens.api("home/create", """{"name":"LAN","deviceSn":"$sn","city":"杭州"}""", token).getAsJsonObject("result")
        // Built locally; only homeId, the name and the serial carry values, and the rest are
        // blanks and zeros.
        val home = HomeBean(h["homeId"].asLong, "LAN", sn, "", "杭州", "", 0.0, 0.0)
        // The lamp's addr 3, channel 2 and brand 1 are what later LAN commands are expected to
        // carry; lamp() finds it by si 7.
        Screens.api("home/upload/devices", """[{"homeId":${home.homeId},"deviceName":"吊灯","productId":1,"typeId":1,
            "st":10100,"si":7,"addr":3,"channel":2,"brand":1}]""", token)
        // Stored under "home_info" so the screens take this home as the current one.
        SPUtils.instance.setJsonInfo("home_info", home)
        return home
    }

    /** The hub of the current home, its profile downloaded into the local rows. */
    private fun hub(home: HomeBean): Activity {
        val a = Screens.launch(Intent(app, HomeInfoActivity::class.java))
        // The lamp row appears once the hub has downloaded the home's profile.
        assertTrue(Screens.waitUntil { lamp(home) != null })
        return a
    }

    /**
     * Null until the hub has downloaded the profile; matches on the home id and si 7.
     */
    private fun lamp(home: HomeBean): DeviceEntity? = dao.queryBuilder()
        .where(DeviceEntityDao.Properties.HomeId.eq(home.homeId), DeviceEntityDao.Properties.Si.eq(7)).unique()

    /** Wi-Fi comes up under the hub; it has the service search the LAN. */
    private fun wifi(hub: Activity, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        // Capabilities that carry only the chosen transport.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        val cm = hub.getSystemService(ConnectivityManager::class.java)
        // Invokes each registered callback directly. The network id is transport + 1, so Wi-Fi (1)
        // and cellular (0) show up as different networks.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(transport + 1), caps) }
    }

    /** The hub with the host found and registered ("内网状态"). */
    private fun lan(home: HomeBean): Activity {
        val hub = hub(home)
        wifi(hub)
        // Up to 15 s for the search, the registration and the hub's status text.
        assertTrue(Screens.waitUntil(15_000) { hub.findViewById<TextView>(R.id.hostState).text == "内网状态" })
        return hub
    }

    /** The keep service the screens are bound to, its input, and what it reports to a callback of the test's. */
    private class Keep(val service: KeepService, val input: IServiceInput, val seen: MutableList<Pair<String, String>>) {
        /**
         * Private fields of KeepService read or set by reflection; the tests use udpToken, hostIp
         * and lastResponse.
         */
        fun field(name: String) = KeepService::class.java.getDeclaredField(name).apply { isAccessible = true }
    }

    private fun keep(): Keep {
        var binder: IBinder? = null
        app.bindService(Intent(app, KeepService::class.java), object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName, b: IBinder) { binder = b }
            override fun onServiceDisconnected(n: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        // Lets the main looper deliver onServiceConnected, so binder is set before it is used.
        Screens.idle()
        // Copy-on-write, so a callback can append while a waitUntil predicate iterates the list
        // without ConcurrentModificationException.
        val seen = CopyOnWriteArrayList<Pair<String, String>>()
        // The binder is in the same process, so asInterface returns it directly rather than a
        // proxy.
        val input = IServiceInput.Stub.asInterface(binder)
        input.registerCallBack(object : IServiceCallback.Stub() {
            override fun onResponse(type: String, response: String) { seen += type to response }
        })
        // The binder object's synthetic this$0 field holds the enclosing KeepService, so tests can
        // reach its fields.
        val service = binder!!.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(binder) as KeepService
        return Keep(service, input, seen)
    }

    /**
     * The nanoTime suffix gives each client its own id so two test clients do not displace each
     * other; connect() blocks until the broker accepts.
     */
    private fun mqtt() = MqttClient("tcp://127.0.0.1:1883", "lan-test-${System.nanoTime()}", MemoryPersistence()).apply { connect() }

    /** Publishes an upload of the home's host until [done] (the service subscribes once its client has connected). */
    private fun MqttClient.upload(home: HomeBean, type: String, payload: String, done: () -> Boolean) = assertTrue(type, Screens.waitUntil {
        // QoS 1 and not retained: an upload sent before the service subscribes is lost, which is
        // why the publish repeats.
        publish("FMQ/SH-COMPANY/${home.deviceSn}/UPLOAD/$type", """{"time":"1","payload":$payload}""".toByteArray(), 1, false)
        // Each publish waits up to 300 ms for done; the outer wait republishes until done holds,
        // and a failure is labelled with the type.
        Screens.waitUntil(300, done)
    })

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Setting pressed around the click makes listeners that check isPressed treat the click as the
     * user's own.
     */
    private fun press(v: CompoundButton) { v.isPressed = true; v.performClick(); v.isPressed = false }

    @Test
    fun uploadsOverMqttReachTheScreens() {
        val home = home()
        val hub = hub(home)
        val seen = keep().seen
        val mq = mqtt()
        fun upload(type: String, payload: String, done: () -> Boolean) = mq.upload(home, type, payload, done)
        // The callback type is st and si joined by "-". fn 1 with fv 1 is expected to become the
        // row's paramJson {"1":1}.
        upload("2002", """{"st":10100,"si":7,"fn":1,"fv":1,"type":0}""") { seen.any { it.first == "10100-7" } }
        assertEquals("""{"1":1}""", lamp(home)!!.paramJson)
        // An answer with code 0 to the device-list sync is expected to show the sync-success
        // toast.
        upload("1004", """{"control":"device-list","code":0,"message":"ok"}""") { toast() == "同步成功" }
        upload("2006", """[{"st":81,"si":2,"brand":1,"address":5,"channel":1}]""") { seen.any { it.first == "Zigee" } }
        upload("1008", """{"st":999,"brand":1,"address":9,"channel":1}""") { seen.any { it.first == "Location" } }
        upload("7002", """{"st":90100,"addr":4,"control":1,"channel":1,"brand":1,"model":2}""") { seen.any { it.first == "VideoConfig" } }
        // The Location callback carries the address 9 taken from the 1008 upload.
        assertEquals(9, gson.fromJson(seen.first { it.first == "Location" }.second, JsonObject::class.java)["address"].asInt)
        mq.disconnect()
        hub.finish()
    }

    @Test
    fun findsRegistersAndKeepsTheHost() {
        val home = home()
        lan(home)
        // The newest registration (type 1001) the host logged.
        val register = Host.received("1001").last()
        assertEquals(home.deviceSn, register["payload"].asJsonObject["sn"].asString)
        assertEquals("BOX_CONNECT", register["payload"].asJsonObject["password"].asString)
        // The heartbeat comes on the service's 10 s tick, under the handle the host gave.
        val handle = keep().let { it.field("udpToken").get(it.service) }
        // 15 s covers at least one 10 s tick.
        assertTrue(Screens.waitUntil(15_000) { Host.received("1005").any { it["handle"].asString == handle } })
        val common = Screens.launch(Intent(app, CommonActivity::class.java))
        assertTrue(Screens.waitUntil { common.findViewById<TextView>(R.id.hostState).text == "主机IP:${Host.IP}" })
        assertEquals(home.deviceSn, common.findViewById<TextView>(R.id.deviceId).text.toString())
    }

    @Test
    fun lampIsSwitchedOnTheLan() {
        val home = home()
        lan(home)
        // The lamp screen takes the row id as "extra".
        val lamp = Screens.launch(Intent(app, LampActivity::class.java).putExtra("extra", lamp(home)!!.id))
        val power = lamp.findViewById<CheckBox>(R.id.lampPower)
        press(power)
        power.isChecked = false   // what shows next is the host's report
        assertTrue(Screens.waitUntil { toast() == "内网下发成功" })
        assertTrue(Screens.waitUntil { power.isChecked })
        val cmd = Host.received("2004").last()
        // The command carries the lamp row's address, channel and brand beside the state.
        assertEquals(JsonParser.parseString("""[{"st":10100,"si":7,"fn":1,"fv":1,"address":3,"channel":2,"brand":1}]"""), cmd["payload"])
        assertEquals("""{"1":1}""", lamp(home)!!.paramJson)
    }

    @Test
    fun aCutOffDatagramLeavesTheLanListening() {
        val home = home()
        lan(home)
        // Cut off mid-object, so it cannot parse as JSON.
        val cut = """{"type":"2002","payload":{"st":10100""".toByteArray()
        // Sent from the host's address to the app's UDP port 11252; the test then checks that
        // later replies still get through.
        DatagramSocket(0, InetAddress.getByName(Host.IP)).use { it.send(DatagramPacket(cut, cut.size, InetAddress.getLoopbackAddress(), 11252)) }
        // Goes through the AIDL input directly; the host's state report then updates the row.
        keep().input.inputService("udp_control", """[{"st":10100,"si":7,"fn":1,"fv":1,"address":3,"channel":2,"brand":1}]""")
        assertTrue(Screens.waitUntil { lamp(home)!!.paramJson == """{"1":1}""" })
    }

    @Test
    fun lanCommandsReachTheHost() {
        val home = home()
        val hub = lan(home)
        val address = Screens.launch(Intent(app, ChangeAddressActivity::class.java))
        address.findViewById<Button>(R.id.location).performClick()
        assertTrue(Screens.waitUntil { toast() == "下发成功" })   // shown once the send is handed on, not on the host's answer
        assertTrue(Screens.waitUntil { Host.received("1007").isNotEmpty() })
        assertEquals(JsonParser.parseString("""{"location":"open"}"""), Host.received("1007").last()["payload"])

        val ch = Screens.launch(Intent(app, ChangeChannelActivity::class.java)) as ChangeChannelActivity
        ch.device.apply { brand = 1; addr = 5; channel = 2 }
        for (id in listOf(R.id.brandId, R.id.deviceAdr, R.id.deviceChannel)) ch.findViewById<TextView>(id).text = "1"
        // Counting first makes the wait below need a new 2001 command, not an earlier one.
        val sent = Host.received("2001").size
        ch.deviceControl()
        assertTrue(Screens.waitUntil { toast() == "内网下发成功" })   // the service's "udp_control2" reply
        assertTrue(Screens.waitUntil { Host.received("2001").size > sent })
        assertEquals(JsonParser.parseString("""[{"st":99,"si":1,"fn":5,"fv":2}]"""), Host.received("2001").last()["payload"])

        val scenes = Screens.launch(Intent(app, SceneListActivity::class.java)) as SceneListActivity
        val host = scenes.supportFragmentManager.fragments.filterIsInstance<SceneHostFragment>().first()
        // An item whose last three values are 0 is expected as a 3002 command, and one with 4, 1,
        // 9 as a 3006 command carrying addr 4 and channel 1.
        host.sceneControl(CacheSceneItem(12L, home.homeId, 0L, "", "回家", null, 0, 0, 0))
        host.sceneControl(CacheSceneItem(13L, home.homeId, 0L, "", "按键", null, 4, 1, 9))
        assertTrue(Screens.waitUntil { Host.received("3006").isNotEmpty() && Host.received("3002").isNotEmpty() })
        assertEquals(JsonParser.parseString("""{"sceneId":12}"""), Host.received("3002").last()["payload"])
        assertEquals(JsonParser.parseString("""{"sceneId":13,"addr":4,"channel":1}"""), Host.received("3006").last()["payload"])
        assertEquals("内网下发成功", toast())

        // Off Wi-Fi the hub tells the service the LAN is lost.
        wifi(hub, NetworkCapabilities.TRANSPORT_CELLULAR)
        // Cellular capabilities are expected to clear the host status on the hub.
        assertTrue(Screens.waitUntil { hub.findViewById<TextView>(R.id.hostState).text == "" })
        // The service forgets the host's address.
        assertEquals("", keep().let { it.field("hostIp").get(it.service) })
    }

    @Test
    fun anotherHomeDoesNotKeepTheFirstHomesHost() {
        lan(home())
        val other = home("OTHER19")
        val hub = hub(other)
        assertEquals("", hub.findViewById<TextView>(R.id.hostState).text.toString())
        val sent = Host.received("2004").size
        val lamp = Screens.launch(Intent(app, LampActivity::class.java).putExtra("extra", lamp(other)!!.id))
        press(lamp.findViewById<CheckBox>(R.id.lampPower))
        // With no LAN host, the lamp command is expected in the cloud log as a device/control call
        // naming OTHER19.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host device/control") && "OTHER19" in it } })
        // The earlier home's host gets no new 2004 command.
        assertEquals(sent, Host.received("2004").size)
    }

    @Test
    fun repliesThatMeetDoNotEndTheApp() {
        lan(home())
        val keep = keep()
        // A client slow to take its callbacks keeps a queued reply in broadcast while 定位's own reply comes.
        keep.input.registerCallBack(object : IServiceCallback.Stub() {
            // Each reply to this client takes 50 ms, so replies pile up while others arrive.
            override fun onResponse(type: String, response: String) = Thread.sleep(50)
        })
        val address = Screens.launch(Intent(app, ChangeAddressActivity::class.java))
        val sent = Host.received("1007").size
        // Three quick clicks, so their replies overlap.
        repeat(3) { address.findViewById<Button>(R.id.location).performClick() }
        assertTrue(Screens.waitUntil { Host.received("1007").size == sent + 3 })
        // Each send is expected to report ("udp_normal", "true"), once per click.
        assertTrue(Screens.waitUntil { keep.seen.count { it == "udp_normal" to "true" } == 3 })
        // And each host answer is expected to report "success", three in all.
        assertTrue(Screens.waitUntil { keep.seen.count { it.second == "success" } == 3 })
    }

    @Test
    fun sensorScreenShowsItsLanReply() {
        lan(home())
        val sensor = Screens.launch(Intent(app, SensorConfigActivity::class.java))
        sensor.findViewById<View>(R.id.updateAddress).performClick()
        val keys = Screens.dialog()!!.findViewById<AdapterView<*>>(R.id.keyList)
        // Picks keys at positions 1 and 5 in the dialog before confirming.
        keys.performItemClick(null, 1, 0)
        keys.performItemClick(null, 5, 0)
        Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()
        sensor.findViewById<View>(R.id.btnSearch).performClick()
        assertTrue(Screens.waitUntil { toast() == "内网下发成功" })
        val search = JsonParser.parseString("""[{"st":98,"si":21,"fn":0,"fv":0}]""")
        // lastOrNull keeps the poll going while no 2001 command has been logged.
        assertTrue(Screens.waitUntil { Host.received("2001").lastOrNull()?.get("payload") == search })
    }

    @Test
    fun hostFetchesTheConfigFromTheApp() {
        val home = home()
        lan(home)
        val common = Screens.launch(Intent(app, CommonActivity::class.java))
        assertTrue(Screens.waitUntil { common.findViewById<TextView>(R.id.hostState).text == "主机IP:${Host.IP}" })
        val switch = common.findViewById<CompoundButton>(R.id.serverSwitch)
        val url = common.findViewById<TextView>(R.id.localUrl)
        press(switch)
        assertTrue(Screens.waitUntil { url.text == "http://127.0.0.1:8080/api/" })
        try {
            // Each button is paired with the path segment the host is expected to fetch for it.
            for ((button, kind) in listOf(R.id.downDevices to "profile", R.id.downScenes to "scene", R.id.downPanels to "panel")) {
                // Clears the previous round's success toast, so it cannot satisfy this round's
                // wait.
                ShadowToast.reset()
                common.findViewById<View>(button).performClick()
                assertTrue(kind, Screens.waitUntil { toast() == "配置成功" })
                // The host logs "fetched <url> <status> " for each download; 200 means it
                // succeeded.
                assertTrue(Host.log.readLines().any { it.startsWith("fetched http://127.0.0.1:8080/api/$kind/${home.homeId} 200 ") })
            }
            // Each of the last three 1003 payloads has one key, in click order.
            assertEquals(listOf("profile", "scenes", "panels"), Host.received("1003").takeLast(3).map { it["payload"].asJsonObject.keySet().single() })
        } finally {
            // Stops the server even when an assertion fails, so port 8080 is free for later tests.
            press(switch)
            assertTrue(Screens.waitUntil { url.text == "服务已停止" })
        }
    }

    /** Picks the first host in the list the screen shows; returns the serial filled in. */
    private fun pickHost(a: Activity): String {
        // Up to 12 s for discovery to show its list of hosts.
        assertTrue(Screens.waitUntil(12_000) { Screens.dialog() is MenuListDialog<*> })
        val list = Screens.dialog()!!.findViewById<ListView>(R.id.menuList)
        // Clicks position 0 with that row's own view.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The screen is expected to put the picked host's serial into deviceId.
        return a.findViewById<EditText>(R.id.deviceId).text.toString()
    }

    @Test
    fun newAndChangedHomesFillInTheHostFound() {
        val a = Screens.launch(Intent(app, HomeNewActivity::class.java))
        a.findViewById<TextView>(R.id.discoveryHost).performClick()
        assertEquals(Host.sn, pickHost(a))
        // With no answer to the discovery text, the screens search by SSDP.
        home()
        val old = System.getProperty("discovery.address")
        System.setProperty("discovery.address", "127.0.0.9")
        try {
            val b = Screens.launch(Intent(app, HomeSnwActivity::class.java))
            b.findViewById<TextView>(R.id.discoveryHost).performClick()
            assertEquals(Host.sn, pickHost(b))
        } finally {
            System.setProperty("discovery.address", old)
        }
    }

    @Test
    fun hubMergesTheCloudStatesIntoTheRows() {
        val home = home()
        // Sets fn 2 to 40 in the cloud before the hub opens, so only the cloud's states can bring
        // it.
        Screens.api("device/control", """{"projectCode":"SH-COMPANY","deviceSn":"${home.deviceSn}","st":10100,"si":7,
            "fn":2,"fv":40,"address":3,"channel":2,"brand":1}""", SPUtils.instance.getString("user_token")!!)
        val hub = hub(home)
        // Drains the services the hub asked to start until InitStateService's intent; first()
        // throws if none was started.
        val intent = generateSequence { shadowOf(hub).nextStartedService }
            .first { it.component!!.className == InitStateService::class.java.name }
        // Robolectric does not run started services on its own, so this one is built and started
        // by hand.
        Robolectric.buildService(InitStateService::class.java, intent).create().startCommand(0, 1)
        assertTrue(Screens.waitUntil { lamp(home)!!.paramJson == """{"2":40}""" })
    }

    @Test
    fun mainScreenSubscribesTheSameTopic() {
        val home = home()
        Screens.launch(Intent(app, MainActivity::class.java))
        val seen = keep().seen
        val mq = mqtt()
        // A 1004 answer is expected to reach callbacks as "Back" while the main screen is open.
        mq.upload(home, "1004", """{"control":"x","code":0,"message":"ok"}""") { seen.any { it.first == "Back" } }
        mq.disconnect()
    }

    @Test
    fun theConfigServerStopsWithItsScreen() {
        hub(home())
        // Two visits check that the server starts again once the earlier screen has been
        // destroyed.
        for (visit in 1..2) {
            val screen = Robolectric.buildActivity(CommonActivity::class.java, Intent(app, CommonActivity::class.java)).setup()
            val url = screen.get().findViewById<TextView>(R.id.localUrl)
            press(screen.get().findViewById(R.id.serverSwitch))
            assertTrue("visit $visit", Screens.waitUntil { url.text == "http://127.0.0.1:8080/api/" })
            screen.pause().stop().destroy()
        }
        // Destroying the screens is expected to free the config server's port.
        assertTrue(Screens.waitUntil { !Screens.listening(ServerManager.PORT) })
    }

    // ---- the rules the jobs rest on

    @Test
    fun noHostAnsweringShowsNotFound() {
        home()
        val old = System.getProperty("discovery.address")
        System.setProperty("discovery.address", "127.0.0.9")
        try {
            val common = Screens.launch(Intent(app, CommonActivity::class.java))
            // Without an answer the screen is expected to show the not-found text.
            assertTrue(Screens.waitUntil { common.findViewById<TextView>(R.id.hostState).text == "主机IP:未发现" })
        } finally {
            System.setProperty("discovery.address", old)
        }
    }

    @Test
    fun onlyHostsOfAnotherSerialShowNotFound() {
        hub(home("OTHER19"))
        val common = Screens.launch(Intent(app, CommonActivity::class.java))
        assertTrue(Screens.waitUntil { common.findViewById<TextView>(R.id.hostState).text == "主机IP:未发现" })
    }

    @Test
    fun hostOfAnotherSerialIsNotAdopted() {
        val home = home("OTHER7")
        val hub = hub(home)
        wifi(hub)
        // The predicate is false, so this only waits 4.5 s.
        Screens.waitUntil(4_500) { false }   // past the discovery's 3 s wait
        // No registration for OTHER7 reached the host.
        assertTrue(Host.received("1001").none { it["payload"].asJsonObject["sn"].asString == "OTHER7" })
        assertEquals("", keep().let { it.field("hostIp").get(it.service) })
    }

    @Test
    fun silentHostIsDroppedAndCommandsRefused() {
        val hub = lan(home())
        val keep = keep()
        // The host's last packet more than 2 minutes ago: the next tick drops it.
        assertTrue(Screens.waitUntil(15_000) {
            // Set again on each poll, to 1 s past the 2-minute limit, so the host's own packets
            // cannot refresh it before the next tick.
            keep.field("lastResponse").setLong(keep.service, System.currentTimeMillis() - 121_000)
            hub.findViewById<TextView>(R.id.hostState).text == ""
        })
        assertEquals("", keep.field("hostIp").get(keep.service))
        val sent = Host.received("2004").size
        keep.input.inputService("udp_control", """[{"st":10100,"si":7,"fn":1,"fv":0,"address":3,"channel":2,"brand":1}]""")
        // A refused command is reported as ("udp_control", "false").
        assertTrue(Screens.waitUntil { "udp_control" to "false" in keep.seen })
        assertEquals(sent, Host.received("2004").size)
    }

    @Test
    fun hostReleasesAStaleHandle() {
        val hub = lan(home())
        val keep = keep()
        // A handle the host does not know; the next heartbeat carries it and is expected to drop
        // the LAN.
        keep.field("udpToken").set(keep.service, "stale")
        assertTrue(Screens.waitUntil(15_000) { hub.findViewById<TextView>(R.id.hostState).text == "" })
        assertEquals("stale", Host.received("1005").last()["handle"].asString)
        assertEquals("", keep.field("hostIp").get(keep.service))
    }

    @Test
    fun stateReportsOfTypeTwoAndSensorsAreNotWritten() {
        val home = home()
        hub(home)
        val seen = keep().seen
        val mq = mqtt()
        // st 98 is reported as "sensor_data" rather than a row state.
        mq.upload(home, "2002", """{"st":98,"si":7,"fn":1,"fv":30,"type":0}""") { seen.any { it.first == "sensor_data" } }
        // Published once with no wait, as a type 2 report that should not be written.
        mq.publish("FMQ/SH-COMPANY/${home.deviceSn}/UPLOAD/2002", """{"payload":{"st":10100,"si":7,"fn":1,"fv":1,"type":2}}""".toByteArray(), 1, false)
        mq.upload(home, "2002", """{"st":10100,"si":7,"fn":3,"fv":5,"type":0}""") { seen.any { it.first == "10100-7" } }
        // Only fn 3 shows, so neither the type 2 report nor the sensor report reached the row.
        assertEquals("""{"3":5}""", lamp(home)!!.paramJson)
        mq.disconnect()
    }
}
