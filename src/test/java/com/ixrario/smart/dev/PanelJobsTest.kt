/*
 * Holds Taps and InstallerHome, the shared helpers for driving Robolectric screens by their
 * visible text and for building a logged-in home with rooms, and then the key-panel tests built on
 * them. The tests reach the panel list through the hub's 面板配置 entry and check results through the
 * cloud API, the local database, toasts and recorded intents. Host replies are MQTT reports
 * published on the home's upload topics. Commands sent to the host are read back from the cloud
 * log. Each test uses its own phone number, and @After clears the saved user token.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.PanelEntityDao
import com.ixrario.smart.db.dao.PanelJsonEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.api.response.GatewayItem
import com.google.gson.Gson
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.ui.HomeInfoActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps and picks on the screens as a person would; shared by the panel, automation, security and message tests. */
internal object Taps {
    /**
     * Depth-first search for a visible TextView whose whole text equals text. A hidden view hides
     * its whole subtree, and children are tried in layout order, so the first match wins.
     */
    private fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Collects the visible list views under root without looking inside them, so a list nested in
     * a list is not returned.
     */
    private fun lists(root: View): List<AbsListView> = if (root.visibility != View.VISIBLE) emptyList()
        else if (root is AbsListView) listOf(root)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { lists(root.getChildAt(it)) } else emptyList()

    /** The view showing [text], in the open dialog first, waiting for it to show (scrolling a list down to it). */
    fun view(a: Activity, text: String): View {
        var v: View? = null
        Screens.waitUntil {
            val root = Screens.dialog()?.window?.decorView
            // An open dialog is searched first, so text shown both in a dialog and behind it
            // resolves to the dialog's view.
            v = root?.let { find(it, text) } ?: find(a.window.decorView, text)
            // When nothing matches, each list in the dialog (or in the activity if no dialog is
            // open) is moved one row past its last visible row, capped at its last row. For
            // example, with rows 0–4 of 10 visible, the selection goes to 5, and the next try sees
            // the newly laid-out rows.
            if (v == null) lists(root ?: a.window.decorView).forEach { it.setSelection(minOf(it.lastVisiblePosition + 1, it.count - 1)) }
            v != null
        }
        return v ?: throw AssertionError("no \"$text\" in\n" + Screens.describe(a))
    }

    /** Taps what shows [text]: its own or its row's click, or its list's item click. */
    fun tap(a: Activity, text: String) {
        var v: View = view(a, text)
        // Climbs to the first view that can take the tap: one with a click listener, a
        // CompoundButton, or a row whose parent is an AdapterView. Such a row gets an item click
        // at its position with id 0.
        while (true) {
            if (v.hasOnClickListeners() || v is CompoundButton) { v.performClick(); break }
            val p = v.parent
            if (p is AdapterView<*>) { p.performItemClick(v, p.getPositionForView(v), 0); break }
            v = p as View
        }
        Screens.idle()
    }

    fun click(a: Activity, id: Int) {
        val v = a.findViewById<View>(id)
        // A CompoundButton toggles on performClick even when it returns false for lack of a
        // listener, so it counts as handled. Any other view must have a listener.
        check(v.performClick() || v is CompoundButton) { "nothing listens on ${v.javaClass.simpleName}" }
        Screens.idle()
    }

    /** Opens the screen [from] started for a result, lets [act] work on it, and hands its result back. */
    fun pick(from: Activity, act: (Activity) -> Unit) {
        // The request is only peeked. Its intent is later passed to receiveResult, which pairs the
        // result with the startActivityForResult call that made it.
        val req = shadowOf(from).peekNextStartedActivityForResult()!!
        val child = Screens.next(from)
        act(child)
        // act must finish the child, usually through its confirm button; otherwise there is no
        // result to hand back.
        check(child.isFinishing) { "${child.javaClass.simpleName} did not return" }
        shadowOf(from).receiveResult(req.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        Screens.idle()
    }
}

/** A fresh account and home with a floor and two rooms (and [devices]), opened on the hub HomeInfoActivity
 * as after a tap in the home list; shared by the panel, automation, security and message tests. */
internal class InstallerHome(mobile: String, vararg devices: String) {
    /**
     * Properties initialise in order, so the token exists before init calls the API with it.
     */
    val token = Screens.captchaLogin(mobile)
    val sn = "SN$mobile"
    val homeId: Long
    val living: Long
    val bedroom: Long
    val hub: Activity

    fun api(path: String, body: String) = Screens.api(path, body, token)
    /**
     * Reads the numeric field k from the result object of an API reply.
     */
    private fun id(o: JsonObject, k: String) = o.getAsJsonObject("result").get(k).asLong

    init {
        api("home/create", """{"name":"H$mobile","deviceSn":"$sn"}""")
        // The account is new, so the first home listed is the one just created.
        val home = api("home/list-v2", "{}").getAsJsonArray("result")[0].asJsonObject
        homeId = home.get("homeId").asLong
        val floor = id(api("home/add-room", """{"homeId":$homeId,"name":"一楼","type":0}"""), "roomId")
        living = id(api("home/add-room", """{"homeId":$homeId,"name":"客厅","type":1,"parentId":$floor}"""), "roomId")
        bedroom = id(api("home/add-room", """{"homeId":$homeId,"name":"卧室","type":1,"parentId":$floor}"""), "roomId")
        // Device JSON uses HOME and ROOM placeholders, replaced with this home's id and the
        // living-room id, so every seeded device lands in the living room.
        for (d in devices) api("home/add-device", d.replace("HOME", "$homeId").replace("ROOM", "$living"))
        // home_info is saved before HomeInfoActivity is launched, so the hub starts on this home.
        SPUtils.getInstance().setString("home_info", home.toString())
        hub = Screens.launch(Intent(RuntimeEnvironment.getApplication(), HomeInfoActivity::class.java))
        val rooms = DbManager.getDaoSession(hub).roomEntityDao.queryBuilder().where(RoomEntityDao.Properties.HomeId.eq(homeId))
        // Three local rooms are expected: the floor and its two rooms.
        check(Screens.waitUntil { rooms.count() == 3L }) { "the hub did not download the home" }
    }

    /** Opens the hub's menu entry [name]. */
    fun open(name: String): Activity {
        Taps.tap(hub, name)
        return Screens.next(hub)
    }

    /**
     * Opens the text-input screen that from started, types text, confirms with navRight and hands
     * the result back.
     */
    fun input(from: Activity, text: String) = Taps.pick(from) { type(it, R.id.inputEdit, text); Taps.click(it, R.id.navRight) }
    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    fun confirm() { check(Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()); Screens.idle() }
    /**
     * Only the latest toast is compared, so an earlier toast with the same text can satisfy it;
     * tests reset ShadowToast where that matters.
     */
    fun toast(t: String) = Screens.waitUntil { ShadowToast.getTextOfLatestToast() == t }
    fun shows(a: Activity, vararg t: String) = Screens.waitUntil { Screens.texts(a).containsAll(t.toList()) }
    /**
     * Cloud-log lines that begin with host, the path and a space.
     */
    fun hostLog(what: String) = Screens.cloudLog.readLines().filter { it.startsWith("host $what ") }

    /** Publishes [payload] on the home's upload topic [code] as its host would, until [done]. */
    fun fromHost(code: String, payload: String, done: () -> Boolean) {
        val c = MqttClient("tcp://127.0.0.1:1883", "host-$sn", MemoryPersistence())
        c.connect()
        try {
            // Each round publishes once at QoS 1, not retained, then gives done 500 ms. Rounds
            // repeat for up to 15 s, so a report may be sent several times.
            check(Screens.waitUntil(15_000) {
                c.publish("FMQ/SH-COMPANY/$sn/UPLOAD/$code", """{"payload":$payload}""".toByteArray(), 1, false)
                Screens.waitUntil(500, done)
            }) { "the screen did not take the host's $code report" }
        } finally {
            // Runs even when the check fails, so the broker connection is always released.
            c.disconnect(); c.close()
        }
    }
}

/** Key panels, each job through its screens from the home hub, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {
    @After fun logOut() = SPUtils.getInstance().removeKey("user_token")

    /**
     * Set by hub(). The getters below read it, so they work only after hub() has run in the test.
     */
    private lateinit var h: InstallerHome
    private val homeId get() = h.homeId
    private val living get() = h.living
    private val bedroom get() = h.bedroom
    private val sn get() = h.sn

    private fun hub(mobile: String, vararg devices: String): Activity { h = InstallerHome(mobile, *devices); return h.hub }
    private fun api(path: String, body: String) = h.api(path, body)
    /**
     * A panel entry for home/add-panels, with gatewayId 0 and the given room, type, address and
     * sense flag.
     */
    private fun panel(name: String, type: Int, addr: Int, room: Long, sense: Boolean = false) =
        """{"homeId":$homeId,"roomId":$room,"gatewayId":0,"panelName":"$name","type":$type,"addr":$addr,"supportSense":$sense}"""
    private fun view(a: Activity, text: String) = Taps.view(a, text)
    private fun tap(a: Activity, text: String) = Taps.tap(a, text)
    private fun click(a: Activity, id: Int) = Taps.click(a, id)
    private fun pick(from: Activity, act: (Activity) -> Unit) = Taps.pick(from, act)
    private fun confirm() = h.confirm()
    private fun shows(a: Activity, vararg t: String) = h.shows(a, *t)
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each recorded start is
     * seen once; it is null when none is queued.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    private fun hostLog(what: String) = h.hostLog(what)
    private fun fromHost(code: String, payload: String, done: () -> Boolean) = h.fromHost(code, payload, done)
    private fun type(a: Activity, id: Int, text: String) = h.type(a, id, text)
    private fun input(from: Activity, text: String) = h.input(from, text)
    private fun toast(t: String) = h.toast(t)

    private fun panelList(hub: Activity) = h.open("面板配置")

    @Test
    fun panelListFiltersByRoomOpensAndDeletesPanels() {
        val hub = hub("13900130001")
        // Three panels: one in the living room, a sensing one (type 1000, supportSense) in the
        // bedroom, and one with room id 0.
        api("home/add-panels", "[${panel("客厅面板", 4001, 1, living)},${panel("卧室感应", 1000, 2, bedroom, true)}," +
                "${panel("走廊面板", 2001, 3, 0)}]")
        val list = panelList(hub)
        assertEquals("PanelListActivity", list.javaClass.simpleName)
        assertTrue(shows(list, "客厅面板", "卧室感应", "走廊面板"))
        tap(list, "客厅")
        // Panel names are picked out by their 面板 or 感应 ending. With the living-room filter, only
        // one remains.
        assertEquals(listOf("客厅面板"), Screens.texts(list).filter { it.endsWith("面板") || it.endsWith("感应") })
        tap(list, "全部")
        assertTrue(shows(list, "卧室感应", "走廊面板"))

        tap(list, "客厅面板")
        // Tapping a row only records the start in Robolectric, so the intent is inspected. The
        // sensing panel opens PanelSenseActivity instead of PanelConfigActivity.
        var next = started(list)
        assertEquals("PanelConfigActivity", next.component!!.shortClassName.substringAfterLast('.'))
        assertEquals("客厅面板", next.getParcelableExtra<KeyPanelItem>("extra")!!.panelName)
        tap(list, "卧室感应")
        next = started(list)
        assertEquals("PanelSenseActivity", next.component!!.shortClassName.substringAfterLast('.'))

        // Walks up from the name to the first ancestor that holds a listDelete button, which is
        // that panel's row.
        val row = generateSequence(view(list, "走廊面板")) { it.parent as? View }.first { it.findViewById<View>(R.id.listDelete) != null }
        row.findViewById<View>(R.id.listDelete).performClick()
        confirm()
        assertTrue(Screens.waitUntil { !Screens.texts(list).contains("走廊面板") })
        assertEquals(2, api("home/panel-list", "$homeId").getAsJsonArray("result").size())

        // In edit mode, both remaining panels are ticked and removed with one confirmed delete.
        tap(list, "编辑")
        tap(list, "客厅面板")
        tap(list, "卧室感应")
        tap(list, "删除")
        confirm()
        assertTrue(Screens.waitUntil { Screens.texts(list).none { it.endsWith("面板") || it.endsWith("感应") } })
        assertEquals(0, api("home/panel-list", "$homeId").getAsJsonArray("result").size())
    }

    @Test
    fun locatingAPanelOpensItsConfigOrAddsIt() {
        val hub = hub("13900130002")
        api("home/add-panels", "[${panel("客厅面板", 4001, 1, living)}]")
        val list = panelList(hub)
        assertTrue(shows(list, "客厅面板"))
        tap(list, "定位")
        // Locating sends the host a location-open command carrying this home's serial, seen in the
        // cloud log.
        assertTrue(Screens.waitUntil { hostLog("home/host/cmd").any { it.contains("\"location\":\"open\"") && it.contains(sn) } })
        var next: Intent? = null
        // A 1008 report for address 1, channel 2 opens the config screen for the existing panel at
        // address 1, with key extra 2. done keeps the intent because reading it consumes it.
        fromHost("1008", """{"st":999,"brand":0,"address":1,"channel":2}""") { started(list)?.also { next = it } != null }
        assertEquals("PanelConfigActivity", next!!.component!!.shortClassName.substringAfterLast('.'))
        assertEquals(1, next!!.getParcelableExtra<KeyPanelItem>("extra")!!.addr)
        assertEquals(2, next!!.getIntExtra("key", -1))

        tap(list, "定位")
        fromHost("1008", """{"st":999,"brand":0,"address":9,"channel":0}""") { started(list)?.also { next = it } != null }
        // No panel has address 9, so the add screen is started. It is launched from the recorded
        // intent, and its address field is prefilled as the two hex digits 09.
        val add = Screens.launch(next!!)
        assertEquals("PanelAddActivity", add.javaClass.simpleName)
        assertEquals("09", add.findViewById<EditText>(R.id.panelAddress).text.toString())
    }

    /**
     * Key configurations of one panel, and below it all panels of the home, read from the cloud.
     */
    private fun keys(panelId: Long) = api("home/panel/key-configs", "$panelId").getAsJsonArray("result").map { it.asJsonObject }
    private fun panels() = api("home/panel-list", "$homeId").getAsJsonArray("result").map { it.asJsonObject }

    @Test
    fun addsPanelsByAddressRangeAndAGatewaysPanel() {
        val hub = hub("13900130003")
        val list = panelList(hub)
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        // 0A-0C is an inclusive hex range, so panels 10, 11 and 12 are created.
        type(add, R.id.panelAddress, "0A-0C")
        click(add, R.id.keyFour)
        click(add, R.id.updateRoom)
        pick(add) { tap(it, "卧室") }
        click(add, R.id.senseSupport)
        click(add, R.id.navRight)
        assertTrue(toast("添加成功"))
        assertTrue(add.isFinishing)
        val added = panels()
        assertEquals(listOf(10, 11, 12), added.map { it.get("addr").asInt })
        // Every added panel has type 4001 from the keyFour layout, the picked bedroom and the
        // sense flag. Default names are 面板 plus the address in upper-case hex.
        assertTrue(added.all { it.get("type").asInt == 4001 && it.get("roomId").asLong == bedroom && it.get("supportSense").asBoolean })
        assertEquals("面板0A", added[0].get("panelName").asString)

        val gw = api("home/add-gateway", """{"homeId":$homeId,"roomId":$living,"gatewayName":"网关一","type":1,"addr":1,"channel":0}""")
        val gateway = Gson().fromJson(gw.get("result"), GatewayItem::class.java)
        val info = Screens.launch(Intent(hub, com.ixrario.smart.dev.ui.GatewayInfoActivity::class.java).putExtra("extra", gateway))
        val local = DbManager.getDaoSession(hub).panelEntityDao.queryBuilder().where(PanelEntityDao.Properties.HomeId.eq(homeId))
        // The gateway screen takes the host's 2006 panel report. done waits until the one reported
        // panel, at address 5, is in the local table.
        fromHost("2006", """[{"st":3001,"si":0,"brand":0,"address":5,"channel":0}]""") { local.count() == 1L }
        click(info, R.id.allPanel)
        tap(info, "面板05")
        val add2 = Screens.next(info)
        assertEquals("PanelAdd2Activity", add2.javaClass.simpleName)
        click(add2, R.id.keyThree1)
        click(add2, R.id.updateRoom)
        pick(add2) { tap(it, "客厅") }
        click(add2, R.id.updateName)
        input(add2, "玄关面板")
        click(add2, R.id.navRight)
        assertTrue(Screens.waitUntil { add2.isFinishing })
        // Saving creates the panel in the cloud with type 3001 in the living room and writes the
        // cloud id into the local row's panelId.
        val made = panels().single { it.get("panelName").asString == "玄关面板" }
        assertEquals(3001, made.get("type").asInt)
        assertEquals(living, made.get("roomId").asLong)
        assertEquals(made.get("id").asLong, local.unique().panelId)
        // After saving, PanelAdd2Activity starts the config screen for the new panel.
        val config = started(add2)
        assertEquals("PanelConfigActivity", config.component!!.shortClassName.substringAfterLast('.'))
        assertEquals("玄关面板", config.getParcelableExtra<KeyPanelItem>("extra")!!.panelName)
    }

    @Test
    fun configuresAKeyAndWaitsForTheHost() {
        val hub = hub("13900130004", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1,"typeId":1}""")
        api("scene/scene-add", """{"homeId":$homeId,"roomId":$living,"sceneName":"晚安","sceneIcon":"","addr":10,"channel":1}""")
        api("home/add-panels", "[${panel("客厅面板", 2001, 1, living, true)}]")
        val pid = panels()[0].get("id").asLong
        val list = panelList(hub)
        tap(list, "客厅面板")
        val cfg = Screens.next(list)
        // Opening the config screen sends the host a command with panel-type 256.
        assertTrue(Screens.waitUntil { hostLog("home/host/cmd").any { it.contains("\"panel-type\":\"256\"") } })
        click(cfg, R.id.updateName)
        input(cfg, "灯键")
        click(cfg, R.id.selectType1)
        tap(cfg, "乒乓键")
        assertEquals("乒乓键", cfg.findViewById<TextView>(R.id.keyType1).text.toString())
        click(cfg, R.id.setTask1)
        pick(cfg) { assertEquals("PanelDevicePickActivity", it.javaClass.simpleName); tap(it, "吊灯") }
        assertEquals("吊灯", cfg.findViewById<TextView>(R.id.task1).text.toString())
        click(cfg, R.id.setTask2)
        // Task 2 is filled through two nested picks: the task screen opens the scene picker, 晚安 is
        // chosen, and both screens confirm.
        pick(cfg) { task -> click(task, R.id.addParam); pick(task) { tap(it, "晚安"); click(it, R.id.navRight) }; click(task, R.id.navRight) }
        assertEquals("已设置", cfg.findViewById<TextView>(R.id.task2).text.toString())
        click(cfg, R.id.navRight)
        // Saving stores both keys in the cloud. Entry 1 carries task 2's scene; entry 0 carries
        // task 1's device and the key name.
        assertTrue(Screens.waitUntil { keys(pid).size == 2 })
        val long = keys(pid)[1]
        assertEquals(listOf(16, 0, 3001), listOf("keyIndex", "type", "configType").map { long.get(it).asInt })
        assertTrue(long.get("task1Json").asString.contains("晚安"))
        val key = keys(pid)[0]
        assertEquals("灯键", key.get("keyName").asString)
        assertEquals(16, key.get("type").asInt)
        assertEquals(1001, key.get("configType").asInt)
        assertTrue(key.get("deviceJson").asString.contains("吊灯"))
        val cached = DbManager.getDaoSession(hub).panelJsonEntityDao.queryBuilder().where(PanelJsonEntityDao.Properties.PanelId.eq(pid))
        // The panel's configuration is also cached locally as one row that holds the key name.
        assertTrue(Screens.waitUntil { cached.count() == 1L })
        assertTrue(cached.unique().jsonData.contains("灯键"))
        // A 1004 panel-write reply with code 0 makes the screen show the success toast.
        fromHost("1004", """{"control":"panel-write","code":0}""") { ShadowToast.getTextOfLatestToast() == "下发成功" }

        click(cfg, R.id.senseKey)
        pick(cfg) { task -> click(task, R.id.addParam); pick(task) { tap(it, "晚安"); click(it, R.id.navRight) }; click(task, R.id.navRight) }
        click(cfg, R.id.navRight)
        assertTrue(Screens.waitUntil { keys(pid).size == 3 })
        // The sense key is saved as a third key, keyIndex 8, and its command holds 99999, the st
        // the scene tasks in this file carry.
        assertTrue(keys(pid).single { it.get("keyIndex").asInt == 8 }.get("task1Cmd").asString.contains("99999"))
    }

    @Test
    fun aKeysTypeComesFromItsHostAndAnUnansweredSendTimesOut() {
        val hub = hub("13900130010", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1,"typeId":1}""")
        api("home/add-panels", "[${panel("客厅面板", 2001, 1, living)}]")
        val list = panelList(hub)
        tap(list, "客厅面板")
        val cfg = Screens.next(list)
        click(cfg, R.id.navRight)
        assertTrue(toast("未配置按键任务"))
        tap(cfg, "按键2")
        // Selecting key 2 sends panel-type 257, where the previous test saw 256 on opening.
        assertTrue(Screens.waitUntil { hostLog("home/host/cmd").any { it.contains("\"panel-type\":\"257\"") } })
        val type = cfg.findViewById<TextView>(R.id.keyType1)
        // The address-2 report is sent once, with no wait. The report for this panel's address 1,
        // brand 16, is repeated until key 1 shows 乒乓键.
        fromHost("1008", """{"st":99,"brand":9,"address":2,"channel":1}""") { true }
        fromHost("1008", """{"st":99,"brand":16,"address":1,"channel":1}""") { type.text.toString() == "乒乓键" }
        click(cfg, R.id.setTask1)
        pick(cfg) { tap(it, "吊灯") }
        click(cfg, R.id.navRight)
        assertTrue(Screens.waitUntil { keys(panels()[0].get("id").asLong).size == 1 })
        // No 1004 reply is published, so after 46 s of idle time the send is reported as timed
        // out.
        Screens.idle(46_000)
        assertEquals("下发超时", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun senseTaskFromAHostSceneAndThePanelsSettings() {
        val hub = hub("13900130005", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1001,"typeId":101}""")
        api("scene/scene-add", """{"homeId":$homeId,"roomId":$living,"sceneName":"回家","sceneIcon":"","addr":7,"channel":1}""")
        api("home/add-panels", "[${panel("卧室感应", 1000, 2, bedroom, true)}]")
        val pid = panels()[0].get("id").asLong
        val list = panelList(hub)
        tap(list, "卧室感应")
        val sense = Screens.next(list)
        assertEquals("PanelSenseActivity", sense.javaClass.simpleName)
        click(sense, R.id.selectType1)
        tap(sense, "红外键(常闭)")
        click(sense, R.id.setTask1)
        pick(sense) { task ->
            click(task, R.id.taskDevice)
            pick(task) { devices ->
                click(devices, R.id.navIcon)
                pick(devices) { tap(it, "吊灯"); click(it, R.id.navRight) }
                tap(devices, "吊灯")
                tap(devices, "开")
                click(devices, R.id.navRight)
            }
            assertEquals("1个", task.findViewById<TextView>(R.id.deviceCount).text.toString())
            click(task, R.id.addParam)
            pick(task) { assertTrue(shows(it, "回家")); tap(it, "回家"); click(it, R.id.navRight) }
            assertTrue(shows(task, "回家"))
            click(task, R.id.navRight)
        }
        assertEquals("已设置", sense.findViewById<TextView>(R.id.task1).text.toString())
        click(sense, R.id.navRight)
        assertTrue(toast("配置已保存"))
        // The sensing key is stored with type 17. Its commands keep task order: the device at
        // index 0, then the scene.
        val key = keys(pid).single()
        assertEquals(17, key.get("type").asInt)
        assertTrue(key.get("task1Json").asString.contains("回家"))
        val cmd = com.google.gson.JsonParser.parseString(key.get("task1Cmd").asString).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(10101, 99999), cmd.map { it.get("st").asInt })
        assertEquals(listOf(11, 1), cmd[0].getAsJsonArray("cmd").map { it.asInt })
        assertEquals(listOf(0, 1), cmd.map { it.get("index").asInt })
        assertTrue(sense.isFinishing)

        tap(list, "卧室感应")
        val again = Screens.next(list)
        // Reopening loads the saved key type back into the screen.
        assertTrue(Screens.waitUntil { again.findViewById<TextView>(R.id.keyType1).text.toString() == "红外键(常闭)" })
        click(again, R.id.navIcon)
        val set = Screens.next(again)
        click(set, R.id.updateName)
        input(set, "主卧感应")
        assertTrue(toast("修改成功"))
        click(set, R.id.updateRoom)
        pick(set) { tap(it, "客厅") }
        // Waits for the new room to reach the cloud before both fields are read.
        Screens.waitUntil { panels()[0].get("roomId").asLong == living }
        assertEquals("主卧感应", panels()[0].get("panelName").asString)
        assertEquals(living, panels()[0].get("roomId").asLong)
        click(set, R.id.uploadConfig)
        // uploadConfig sends the config down, seen as a home/panel/down-config log line that
        // carries the new name.
        assertTrue(Screens.waitUntil { hostLog("home/panel/down-config").any { it.contains("主卧感应") } })
        click(set, R.id.panelDelete)
        confirm()
        assertTrue(Screens.waitUntil { set.isFinishing })
        assertEquals(0, panels().size)
    }

    @Test
    fun theBackupConfigScreenSetsDimmerAndCurtainKeysAndSavesThePanel() {
        hub("13900130006", """{"homeId":HOME,"roomId":ROOM,"deviceName":"筒灯","st":10201,"si":2,"addr":2,"channel":1,"productId":1002,"typeId":102}""",
            """{"homeId":HOME,"roomId":ROOM,"deviceName":"窗帘","st":20101,"si":3,"addr":3,"channel":1,"productId":1005,"typeId":201}""")
        api("home/add-panels", "[${panel("客厅面板", 2001, 1, living)}]")
        val item = Gson().fromJson(api("home/panel-list", "$homeId").getAsJsonArray("result")[0], KeyPanelItem::class.java)
        // PanelConfig3Activity is launched directly with a KeyPanelItem parsed from the cloud
        // list.
        val cfg = Screens.launch(Intent(h.hub, com.ixrario.smart.dev.ui.PanelConfig3Activity::class.java).putExtra("extra", item))
        click(cfg, R.id.selectType1)
        tap(cfg, "调光键")
        click(cfg, R.id.setTask1)
        pick(cfg) { l2 ->
            assertEquals("PanelDeviceL2Activity", l2.javaClass.simpleName)
            click(l2, R.id.lightSet)
            // Progress 59 shows as 60, and that 60 later appears in the saved deviceJson.
            Screens.dialog()!!.findViewById<android.widget.SeekBar>(R.id.valueSeek).progress = 59
            assertEquals("60", l2.findViewById<TextView>(R.id.lightValue).text.toString())
            // Taps.view looks in an open dialog first and scrolls its lists, so the dialog is
            // closed before 筒灯 is tapped on the screen.
            Screens.dialog()!!.dismiss()
            tap(l2, "筒灯")
        }
        assertEquals("筒灯", cfg.findViewById<TextView>(R.id.task1).text.toString())
        tap(cfg, "按键2")
        click(cfg, R.id.selectType1)
        tap(cfg, "开窗键")
        click(cfg, R.id.setTask1)
        pick(cfg) { assertEquals("PanelDeviceActivity", it.javaClass.simpleName); tap(it, "窗帘") }
        click(cfg, R.id.navRight)
        assertTrue(Screens.waitUntil { keys(item.id).size == 2 })
        val k = keys(item.id)
        // Keys come back in key order: key 1 the dimmer, key 2 the curtain.
        assertEquals(listOf(9, 5), k.map { it.get("type").asInt })
        assertTrue(k[0].get("deviceJson").asString.let { it.contains("筒灯") && it.contains("60") })
        assertTrue(k[1].get("deviceJson").asString.contains("窗帘"))
        fromHost("1004", """{"control":"panel-write","code":0}""") { ShadowToast.getTextOfLatestToast() == "下发成功" }
    }

    @Test
    fun theBackupTaskListKeepsAKeptSceneInPlaceAndReturnsTasksInOrder() {
        hub("13900130007", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1001,"typeId":101}""")
        val home = api("scene/scene-add", """{"homeId":$homeId,"roomId":$living,"sceneName":"回家","sceneIcon":"","addr":7,"channel":1}""")
        api("scene/scene-add", """{"homeId":$homeId,"roomId":$living,"sceneName":"离家","sceneIcon":"","addr":8,"channel":1}""")
        // scene-add returns its result as a JSON string, which is parsed again to get the scene
        // id.
        val sid = com.google.gson.JsonParser.parseString(home.get("result").asString).asJsonObject.get("sceneId").asLong
        val did = api("home/device-list", "$homeId").getAsJsonArray("result")[0].asJsonObject.get("deviceId").asLong
        // The starting tasks: scene 回家 with a 5 s delay as a host task, then device 吊灯 switched on
        // at once.
        val extra = """[{"deviceId":$sid,"deviceName":"回家","productId":7,"typeId":1,"imageIcon":"","roomId":$living,"roomName":"客厅","delaySecond":5,"delayDisplay":"5秒","controlsMap":{},"index":0,"type":"host"},""" +
            """{"deviceId":$did,"deviceName":"吊灯","productId":1001,"typeId":101,"imageIcon":"","roomId":$living,"roomName":"客厅","delaySecond":0,"delayDisplay":"立即执行","controlsMap":{"1":{"name":"开关","fv":1,"enumSet":"","display":"开"}},"index":0,"type":"device"}]"""
        val tasks = Screens.launch(Intent(h.hub, com.ixrario.smart.dev.ui.KeyPanelSceneActivity2::class.java)
            .putExtra("key", com.ixrario.smart.dev.model.PanelKeyBean(1, 1, 0)).putExtra("extra", extra))
        click(tasks, R.id.navIcon)
        tap(tasks, "关联情景")
        pick(tasks) { tap(it, "离家"); click(it, R.id.navRight) }
        click(tasks, R.id.navRight)
        assertTrue(tasks.isFinishing)
        val result = shadowOf(tasks).resultIntent
        // The given tasks stay first and in order, and the new scene is appended. The commands
        // follow the same order: st 99999 for scenes and 10101 for the device, the 5 s delay only
        // on 回家, and each task's own address (7, 1, 8).
        assertEquals(listOf("回家", "吊灯", "离家"), com.google.gson.JsonParser.parseString(result.getStringExtra("result")).asJsonArray.map { it.asJsonObject.get("deviceName").asString })
        val cmd = com.google.gson.JsonParser.parseString(result.getStringExtra("cmd")).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(99999, 10101, 99999), cmd.map { it.get("st").asInt })
        assertEquals(listOf(5L, 0L, 0L), cmd.map { it.get("delay").asLong })
        assertEquals(listOf(7, 1, 8), cmd.map { it.get("addr").asInt })
    }

    @Test
    fun panelAddressesAreOneHexByteGivenSinglyAsAListOrAnAscendingRange() {
        hub("13900130008")
        val list = panelList(h.hub)
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        type(add, R.id.panelAddress, "0A,0C")
        click(add, R.id.navRight)
        // The layout is required first, then the room, both before the address is judged.
        assertTrue(toast("请选择面板布局"))
        click(add, R.id.keyOne)
        click(add, R.id.navRight)
        assertTrue(toast("请选择房屋"))
        click(add, R.id.updateRoom)
        pick(add) { tap(it, "客厅") }
        // 05-05 is not ascending, FF-100 and 100 pass one byte (0x100 is 256), 01-02-03 has two
        // dashes, and a range cannot be mixed with a list.
        for ((input, error) in listOf("05-05" to "地址范围错误", "FF-100" to "地址范围错误", "100" to "地址范围错误",
                "01-02-03" to "设备地址包含多个-字符", "0A-0C,0D" to "设备地址输入错误")) {
            type(add, R.id.panelAddress, input)
            click(add, R.id.navRight)
            assertTrue(input, toast(error))
            // Three inputs share one message, so the toast is reset to keep the last one from
            // passing the next check.
            ShadowToast.reset()
        }
        assertTrue(panels().isEmpty())
        // A repeated address is created once: 0A,0C,0A gives panels 10 and 12.
        type(add, R.id.panelAddress, "0A,0C,0A")
        click(add, R.id.navRight)
        assertTrue(Screens.waitUntil { add.isFinishing })
        assertEquals(setOf(10, 12), panels().map { it.get("addr").asInt }.toSet())
        assertEquals(2, panels().size)
    }

    @Test
    fun aGatewayPanelsKeysTakeADelayedSceneOnLongPress() {
        val hub = hub("13900130009")
        api("scene/scene-add", """{"homeId":$homeId,"roomId":$living,"sceneName":"观影","sceneIcon":"","addr":9,"channel":2}""")
        val gw = api("home/add-gateway", """{"homeId":$homeId,"roomId":$living,"gatewayName":"网关一","type":1,"addr":1,"channel":0}""")
        val info = Screens.launch(Intent(hub, com.ixrario.smart.dev.ui.GatewayInfoActivity::class.java)
            .putExtra("extra", Gson().fromJson(gw.get("result"), GatewayItem::class.java)))
        val local = DbManager.getDaoSession(hub).panelEntityDao.queryBuilder().where(PanelEntityDao.Properties.HomeId.eq(homeId))
        // A 2006 report for a panel at address 6 (st 2001) fills the local table. The add screen
        // then saves it with the keyTwo1 layout in the living room.
        fromHost("2006", """[{"st":2001,"si":0,"brand":0,"address":6,"channel":0}]""") { local.count() == 1L }
        click(info, R.id.allPanel)
        tap(info, "面板06")
        val add2 = Screens.next(info)
        click(add2, R.id.keyTwo1)
        click(add2, R.id.updateRoom)
        pick(add2) { tap(it, "客厅") }
        click(add2, R.id.navRight)
        assertTrue(Screens.waitUntil { add2.isFinishing })
        val pid = local.unique().panelId

        tap(info, "面板06")
        val cfg = Screens.next(info)
        // Once saved, the same row opens PanelConfig2Activity instead of the add screen.
        assertEquals("PanelConfig2Activity", cfg.javaClass.simpleName)
        tap(cfg, "按键2")
        click(cfg, R.id.setTask2)
        pick(cfg) { task ->
            click(task, R.id.addParam)
            pick(task) { tap(it, "观影"); click(it, R.id.navRight) }
            // Finds the scene's task row as the first ancestor that has a taskDelay button.
            generateSequence(Taps.view(task, "观影")) { it.parent as? View }.first { it.findViewById<View>(R.id.taskDelay) != null }
                .findViewById<View>(R.id.taskDelay).performClick()
            // Wheel items 1 and 5 give 1 minute 5 seconds, shown as 延时1分钟5秒.
            Screens.dialog()!!.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.timerMinute).currentItem = 1
            Screens.dialog()!!.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.timerSecond).currentItem = 5
            Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()
            assertTrue(shows(task, "延时1分钟5秒"))
            click(task, R.id.navRight)
        }
        assertEquals("已设置", cfg.findViewById<TextView>(R.id.task2).text.toString())
        click(cfg, R.id.navRight)
        assertTrue(Screens.waitUntil { cfg.isFinishing })
        val key = keys(pid).single()
        assertEquals(17, key.get("keyIndex").asInt)
        val cmd = com.google.gson.JsonParser.parseString(key.get("task1Cmd").asString).asJsonArray[0].asJsonObject
        // Key 2's task is stored under keyIndex 17 as a scene command with the scene's addr 9 and
        // channel 2. Its delay is 65, that is 1 × 60 + 5 seconds.
        assertEquals(listOf(99999L, 2L, 9L, 2L, 65L), listOf("st", "si", "addr", "channel", "delay").map { cmd.get(it).asLong })
    }
}
