/*
 * Drives the home management screens with Robolectric, against the cloud API and a local MQTT
 * broker. Before each test the database is emptied and a fresh mobile logs in with a captcha. Its
 * token is kept in a field that api() uses, so a test can act as another user by reassigning it.
 * Cloud state is set up with api() calls, and results are read back from views, toasts,
 * SharedPreferences, the DAOs, the cloud's own lists and Screens.cloudLog. Screens opened for a
 * result are answered by hand with answer(), because Robolectric does not hand results between
 * activities on its own.
 */
package com.ixrario.smart.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.service.InitStateService
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.widget.AreaPickDialog
import com.ixrario.smart.dev.utils.SPUtils
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The home jobs through their screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = DbManager.getDaoSession(app)
    /**
     * Counter that keeps the numbers from fresh() apart within one test instance.
     */
    private var n = 0
    /**
     * Builds an eleven-digit number: 137, then the last seven millisecond digits with the counter
     * appended, zero-padded to eight digits. At millisecond …1234567 with n = 0 it gives
     * 13712345670, and with n = 1 it gives 13712345671. The value stays within eight digits while
     * n is below 10.
     */
    private fun fresh() = "137%08d".format(System.currentTimeMillis() % 10_000_000 * 10 + n++)
    private lateinit var token: String
    private lateinit var mobile: String

    /**
     * The database is wiped before the login so no rows from an earlier test reach the lists; the
     * signed-in number is then stored under login_mobile.
     */
    @Before
    fun login() {
        session.allDaos.forEach { it.deleteAll() }
        mobile = fresh()
        token = Screens.captchaLogin(mobile)
        SPUtils.getInstance().setString("login_mobile", mobile)
    }

    private fun api(path: String, body: String) = Screens.api(path, body, token)
    /**
     * Creates the home in the cloud and returns the homeId from its result.
     */
    private fun newHome(no: String, sn: String, city: String = "广州市"): Long =
        api("home/create", """{"name":"$no","deviceSn":"$sn","city":"$city"}""").getAsJsonObject("result").get("homeId").asLong
    private fun homes(key: String = ""): List<JsonObject> =
        api("home/list-v2", """{"text":"$key"}""").getAsJsonArray("result").map { it.asJsonObject }

    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    private fun clickDialog(id: Int) = assertTrue(Screens.dialog()!!.findViewById<View>(id).performClick())
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Screens.idle() runs first, so a toast posted by a pending callback is shown before the
     * latest toast is read.
     */
    private fun toast(): String? { Screens.idle(); return ShadowToast.getTextOfLatestToast()?.toString() }
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next started
     * screen, and null once none is left.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')
    /**
     * Clicks an item of an AdapterView by position, passing no row view.
     */
    private fun grid(a: Activity, id: Int, pos: Int) = a.findViewById<AdapterView<*>>(id).performItemClick(null, pos, 0)

    /** Answers the activity [a] last started for a result with what [from] set. */
    private fun answer(a: Activity, from: Activity) {
        // Takes the pending for-result start from a and replays from's result code and intent into
        // it, as the system would when from finishes.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** Whether the upload's wait for the host ("设备同步中...") is on screen. */
    private fun syncShown() = org.robolectric.shadows.ShadowDialog.getShownDialogs().any { d ->
        d.isShowing && generateSequence(listOf(d.window!!.decorView)) { vs -> vs.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
            .flatten().any { (it as? TextView)?.text?.startsWith("设备同步中") == true }
    }

    /**
     * Opens HomeListActivity directly, without going through the splash.
     */
    private fun homeList() = Screens.launch(Intent(app, HomeListActivity::class.java))
    /**
     * Returns only the rows that the RecyclerView has laid out as children.
     */
    private fun rows(list: Activity): List<View> = list.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun names(list: Activity) = rows(list).map { it.findViewById<TextView>(R.id.homeName).text.toString() }

    /** Pulls the list down past the trigger and lets go. */
    private fun pull(list: Activity) {
        val v = list.findViewById<View>(R.id.slipLoadLayout)
        val t = SystemClock.uptimeMillis()
        // All four events share one timestamp and x = 50. The finger moves from y 10 to 60 and
        // then to 600, well past the pull trigger, before it lifts.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
    }

    /** The hub of the home numbered [no], opened from the list. */
    private fun hub(no: String): Activity {
        // The test waits for the row to appear before tapping it, because the list fills
        // asynchronously.
        val list = homeList()
        assertTrue(Screens.waitUntil { no in names(list) })
        rows(list).first { it.findViewById<TextView>(R.id.homeName).text == no }.performClick()
        return Screens.next(list)
    }

    @Test
    fun listSearchesRefreshesOpensAHomeAndShowsTheEmptyState() {
        val list = homeList()
        // An empty cloud list shows 暂无数据.
        assertTrue(Screens.waitUntil { "暂无数据" in Screens.texts(list) })
        newHome("A-101", "SN-A101")
        newHome("B-202", "SN-B202", "深圳市")
        // The homes were created through the API after the list loaded, so they show only after a
        // pull to refresh.
        pull(list)
        assertTrue(Screens.waitUntil { names(list) == listOf("A-101", "B-202") })
        type(list, R.id.keyWord, "深圳")
        // The search runs on the keyboard's search action, not on typing. 深圳 finds B-202 through
        // its city 深圳市.
        list.findViewById<EditText>(R.id.keyWord).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(Screens.waitUntil { names(list) == listOf("B-202") })
        rows(list)[0].performClick()
        // Tapping a row stores the home as home_info before HomeInfoActivity opens.
        val saved = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        assertEquals("B-202" to "SN-B202", saved.homeNo to saved.deviceSn)
        assertEquals("HomeInfoActivity", started(list))
    }

    @Test
    fun createsAHomeFromTheListAfterItsChecks() {
        val list = homeList()
        click(list, R.id.navIcon)
        val new = Screens.next(list)
        // The checks come in order: the home number, then the device ID, then the area, each with
        // its own toast.
        click(new, R.id.navRight)
        assertEquals("请输入房屋编号", toast())
        type(new, R.id.homeNo, "C-303")
        click(new, R.id.navRight)
        assertEquals("请填写设备ID", toast())
        // The scan icon opens the decoder, whose result fills the serial; then it is typed over.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The camera permission is granted first, so the scan icon opens the decoder for a result.
        click(new, R.id.navIcon)
        val scan = shadowOf(new).nextStartedActivityForResult
        assertEquals("DecoderActivity", scan.intent.component!!.shortClassName.substringAfterLast('.'))
        // The decoder's answer is fed back by hand: RESULT_OK with the serial in the result extra.
        shadowOf(new).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", "SN-QR"))
        assertEquals("SN-QR", text(new, R.id.deviceId))
        type(new, R.id.deviceId, "SN-C303")
        click(new, R.id.navRight)
        assertEquals("请选择行政区域", toast())
        // The tap is repeated inside the wait until the area dialog shows, since the first tap may
        // not show it yet.
        assertTrue(Screens.waitUntil { click(new, R.id.homeArea); Screens.dialog() is AreaPickDialog })
        clickDialog(R.id.confirmSure)
        // Confirming at once takes the area the wheels start on, joined with ·.
        assertEquals("广东省·广州市·越秀区", text(new, R.id.homeArea))
        click(new, R.id.navRight)
        assertTrue(Screens.waitUntil { new.isFinishing })
        val h = homes().single()
        // The cloud stores the area split into province, city and area.
        assertEquals(listOf("C-303", "SN-C303", "广东省", "广州市", "越秀区"), listOf("homeNo", "deviceSn", "province", "city", "area").map { h.get(it).asString })
        pull(list)
        assertTrue(Screens.waitUntil { names(list) == listOf("C-303") })
    }

    @Test
    fun hubShowsRenamesOpensItsListsAndDeletes() {
        newHome("D-404", "SN-D404")
        val hub = hub("D-404")
        assertEquals(listOf("D-404", "SN-D404", "广州市"), listOf(R.id.homeName, R.id.deviceSn, R.id.homeAddress).map { text(hub, it) })
        click(hub, R.id.homeName)
        val edit = Screens.next(hub)
        type(edit, R.id.inputEdit, "D-405")
        click(edit, R.id.navRight)
        // The new name reaches the hub only through its activity result, which answer() delivers.
        answer(hub, edit)
        assertEquals("D-405", text(hub, R.id.homeName))
        assertTrue(Screens.waitUntil { homes().single().get("homeNo").asString == "D-405" })
        // Drains the queue of started activities, so each grid tap below is paired with the screen
        // it started.
        while (started(hub) != null) Unit
        // Taps positions 0 to 7 of the menu grid in turn, and started() reads the screen each one
        // opened.
        val lists = (0..7).map { grid(hub, R.id.menuList, it); started(hub) }
        assertEquals(listOf("RoomConfigActivity", "DeviceListActivity", "SceneListActivity", "AutoListActivity",
            "PanelListActivity", "GatewayListActivity", "KnxDeviceListActivity", "SecurityListActivity"), lists)
        // The owner's delete is confirmed in a dialog; the hub then finishes and the cloud list is
        // empty.
        click(hub, R.id.deleteIcon)
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { hub.isFinishing })
        assertTrue(homes().isEmpty())
    }

    @Test
    fun hubDownloadsTheProfileThenMergesDeviceStates() {
        val hid = newHome("E-505", "SN-E505")
        val floor = api("home/add-room", """{"homeId":$hid,"name":"一楼","type":0}""").getAsJsonObject("result")
        val room = api("home/add-room", """{"homeId":$hid,"name":"客厅","type":1,"parentId":${floor.get("roomId")}}""").getAsJsonObject("result")
        // Builds a two-level room tree: the floor is made first, and its roomId becomes the living
        // room's parentId.
        api("home/add-device", """{"homeId":$hid,"roomId":${room.get("roomId")},"productId":1001,"typeId":101,"deviceName":"吊灯","st":10100,"si":7}""")
        // Sets fn 1 to 1 on the same st and si, so the cloud holds a state for the device before
        // the hub opens.
        api("device/control/debug", """{"deviceSn":"SN-E505","st":10100,"si":7,"fn":1,"fv":1}""")
        val hub = hub("E-505")   // a home with nothing local downloads at once
        assertTrue(Screens.waitUntil { session.deviceEntityDao.count() == 1L })
        assertEquals(setOf("一楼", "客厅"), session.roomEntityDao.loadAll().map { it.name }.toSet())
        // Pops started services until the InitStateService intent turns up; first throws if the
        // hub never started it.
        val service = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == InitStateService::class.java.name }
        // The service is built and its intent handled synchronously, since Robolectric does not
        // run started services itself.
        Robolectric.buildIntentService(InitStateService::class.java, service).create().handleIntent()
        // session.clear() drops greenDAO's cached entities after each read. Every poll then loads
        // the row again and can see power change.
        assertTrue(Screens.waitUntil { session.deviceEntityDao.loadAll().single().also { session.clear() }.power == 1 })
        // The merged state of fn 1 set to 1 is kept as {"1":1}.
        assertEquals("{\"1\":1}", session.deviceEntityDao.loadAll().single().paramJson)
        // Asked again from the grid: local data is there, so it asks before overwriting.
        api("home/add-device", """{"homeId":$hid,"roomId":${room.get("roomId")},"productId":1001,"typeId":101,"deviceName":"筒灯","st":10100,"si":8}""")
        // Position 0 of the upload grid downloads again. With local rows present it asks first,
        // and confirming brings in the second device.
        grid(hub, R.id.uploadList, 0)
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { session.deviceEntityDao.count() == 2L })
    }

    @Test
    fun hubUploadsLocalDevicesAndWaitsForTheHostsReply() {
        val hid = newHome("F-606", "SN-F606")
        val hub = hub("F-606")
        // The hub's first download may show a dialog. The test waits until none is showing, so
        // clickDialog finds the next one.
        assertTrue(Screens.waitUntil { Screens.dialog() == null || !Screens.dialog()!!.isShowing })
        // Nothing local: the cloud's devices are cleared after the question.
        api("home/add-device", """{"homeId":$hid,"productId":1001,"typeId":101,"deviceName":"壁灯","st":10100,"si":3}""")
        // Position 1 uploads. With no local devices, confirming the question clears the cloud's
        // device list for the home.
        grid(hub, R.id.uploadList, 1)
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { api("home/device-list", "$hid").getAsJsonArray("result").size() == 0 })
        // Devices kept locally go up; the sync waits for the host's "device-list" reply over MQTT.
        session.deviceEntityDao.insert(com.ixrario.smart.db.entity.DeviceEntity().apply {
            homeId = hid; name = "台灯"; st = 10100; si = 4; productId = 1001; typeId = 101
        })
        grid(hub, R.id.uploadList, 1)
        // The sync wait shows as soon as the upload starts, so it is checked without waiting.
        assertTrue(Screens.texts(hub).any { it.startsWith("设备同步中...") })
        assertTrue(Screens.waitUntil { api("home/device-list", "$hid").getAsJsonArray("result").map { it.asJsonObject.get("deviceName").asString } == listOf("台灯") })
        val host = MqttClient("tcp://127.0.0.1:1883", "host-F606", MemoryPersistence()).apply { connect() }
        try {
            // The reply is republished on every poll with a real 300 ms sleep, because a message
            // sent before the app subscribes is dropped. Code 0 ends in 同步成功.
            assertTrue(Screens.waitUntil(20_000) {
                host.publish("FMQ/SH-COMPANY/SN-F606/UPLOAD/1004",
                    MqttMessage("""{"time":"1","payload":{"control":"device-list","code":0,"message":"ok"}}""".toByteArray()))
                Thread.sleep(300)
                toast() == "同步成功"
            })
        } finally {
            host.disconnect()
        }
    }

    @Test
    fun hostSerialIsReplacedAndTheHubFollows() {
        newHome("G-707", "SN-G707")
        val hub = hub("G-707")
        // Position 6 opens the serial replacement, which shows the current serial.
        grid(hub, R.id.uploadList, 6)
        val snw = Screens.next(hub)
        assertEquals("SN-G707", text(snw, R.id.homeNo))
        click(snw, R.id.navRight)
        assertEquals("请填写新设备ID", toast())
        type(snw, R.id.deviceId, "SN-G708")
        click(snw, R.id.navRight)
        assertTrue(Screens.waitUntil { snw.isFinishing })
        // home_info gets the new serial before the hub is answered. The hub shows it once answer()
        // runs.
        assertEquals("SN-G708", (SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean).deviceSn)
        answer(hub, snw)
        assertEquals("SN-G708", text(hub, R.id.deviceSn))
        assertEquals("SN-G708", homes().single().get("deviceSn").asString)
    }

    @Test
    fun homeIsTransferredWithTheOwnersCaptcha() {
        newHome("H-808", "SN-H808")
        val hub = hub("H-808")
        click(hub, R.id.handover)
        val tr = Screens.next(hub)
        // The transfer screen shows the home number and the logged-in mobile as the owner.
        assertEquals(listOf("H-808", mobile), listOf(text(tr, R.id.homeName), text(tr, R.id.ownerMobile)))
        val to = fresh()
        type(tr, R.id.transferMobile, to)
        click(tr, R.id.sendCaptchaOwner)
        // Sending counts as done once a captcha exists for the owner's mobile and the send button
        // is disabled for its countdown.
        assertTrue(Screens.waitUntil { Screens.captcha(mobile) != null && !tr.findViewById<View>(R.id.sendCaptchaOwner).isEnabled })
        type(tr, R.id.ownerCaptcha, "000000")
        click(tr, R.id.transfer)
        assertTrue(Screens.waitUntil { toast() == "验证码错误或已过期" })
        click(tr, R.id.sendCaptchaOwner)   // still counting down: nothing is sent
        // Advances idle time by 61 seconds, enough for the send button to work again.
        Screens.idle(61_000)
        click(tr, R.id.sendCaptchaOwner)
        assertTrue(Screens.waitUntil { toast() == "验证码已发送" })
        // The code the cloud issued for the owner is read back through Screens.captcha.
        type(tr, R.id.ownerCaptcha, Screens.captcha(mobile)!!)
        click(tr, R.id.transfer)
        assertTrue(Screens.waitUntil { tr.isFinishing })
        // The hub finishes once it receives the transfer's result.
        answer(hub, tr)
        assertTrue(hub.isFinishing)
        assertTrue(homes().isEmpty())
        // After logging in as the receiver, the home is listed as theirs, while the owner's list
        // was already empty.
        token = Screens.captchaLogin(to)
        assertEquals("H-808", homes().single().get("homeNo").asString)
    }

    @Test
    fun hostIsLockedRemotelyOnlyWithTheOperatorPassword() {
        newHome("I-909", "SN-I909")
        val hub = hub("I-909")
        grid(hub, R.id.uploadList, 7)
        val lock = Screens.next(hub)
        assertEquals("SN-I909", text(lock, R.id.homeNo))
        type(lock, R.id.password, "111111")
        click(lock, R.id.messageSend)
        // The refusal is checked right after the click, with no wait.
        assertEquals("操作密码错误", toast())
        type(lock, R.id.password, "135246")
        click(lock, R.id.messageSend)
        assertTrue(Screens.waitUntil { toast() == "指令已发送" })
        // The last host/down/message line for this serial is the one just sent.
        val sent = Screens.cloudLog.readLines().last { it.startsWith("host host/down/message ") && "SN-I909" in it }
        // Either JSON spacing of the topic field is accepted, and the line itself is the assert's
        // message.
        assertTrue(sent, "\"topic\": \"1007\"" in sent || "\"topic\":\"1007\"" in sent)
        assertTrue(sent, "lock" in sent && "1" in sent)
    }

    @Test
    fun membersAreAddedByMobileListedAndRemoved() {
        val hid = newHome("J-110", "SN-J110")
        val home = com.ixrario.smart.dev.api.response.HomeInfo(hid, "J-110", "SN-J110", "广州市", 0.0, 0.0, "", 0, 0, false, false)
        // The member list is opened by class name, with the home passed as the extra.
        val ui = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.MemberListActivity")).putExtra("extra", home))
        val rv = ui.findViewById<RecyclerView>(R.id.slideRecycler)
        // Reads each laid-out row as its mobile and role text.
        fun rows() = (0 until rv.childCount).map { i -> rv.getChildAt(i).let { text(it, R.id.userMobile) to text(it, R.id.userRole) } }
        assertTrue(Screens.waitUntil { rows() == listOf(mobile to "创建者") })
        val added = listOf(fresh(), fresh())
        for (m in added) {
            click(ui, R.id.navIcon)
            val edit = Screens.next(ui)
            type(edit, R.id.inputEdit, m)
            click(edit, R.id.navRight)
            answer(ui, edit)
            // Each number must show before the next one is added, which keeps the rows in the
            // order they were added.
            assertTrue(Screens.waitUntil { m in rows().map { it.first } })
        }
        assertEquals(listOf(mobile to "创建者") + added.map { it to "管理员" }, rows())
        // Child 1 is the first added member. After it is deleted, the creator and the second
        // member remain, and the cloud's member list holds two.
        rv.getChildAt(1).findViewById<View>(R.id.listDelete).performClick()
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { rows() == listOf(mobile to "创建者", added[1] to "管理员") })
        assertEquals(2, api("home/member-list", "$hid").getAsJsonArray("result").size())
    }

    /** Taps the home numbered [no] in the list, which saves it as home_info. */
    private fun choose(no: String) {
        val list = homeList()
        assertTrue(Screens.waitUntil { no in names(list) })
        rows(list).first { it.findViewById<TextView>(R.id.homeName).text == no }.performClick()
    }
    /**
     * Reads one habit's stored range as minValue to maxValue.
     */
    private fun habit(hid: Long, name: String) = api("home/get-habit", """{"homeId":$hid,"habitName":"$name"}""").getAsJsonObject("result")
        .let { it.get("minValue").asInt to it.get("maxValue").asInt }

    /** 确定 saves the range the cover shows, after [drag] moved the upper handle. */
    private fun save(hid: Long, name: String, range: Pair<Int, Int>, screen: Activity, drag: Float = 0f) {
        Screens.idle(100)   // laid out
        // Waits for any loading dialog to close, so the touches reach the screen rather than the
        // dialog.
        assertTrue(Screens.waitUntil { Screens.dialog()?.isShowing != true })
        Screens.idle(100)
        if (drag != 0f) {
            // The upper handle's window position plus 2 px puts the touch just inside the handle.
            val at = IntArray(2).also { screen.findViewById<View>(R.id.upScale).getLocationInWindow(it) }
            val x = at[0] + 2f
            val y = at[1] + 2f
            val t = SystemClock.uptimeMillis()
            screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            // Four moves spread the drag evenly upward, and the finger then lifts at y - drag. The
            // events go to the activity's onTouchEvent in window coordinates.
            for (i in 1..4) screen.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - drag * i / 4, 0))
            screen.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y - drag, 0))
            Screens.idle(100)
        }
        click(screen, R.id.navRight)
        assertTrue(Screens.waitUntil { screen.isFinishing })
        // After 确定 the screen must finish with 设置成功, and the cloud must hold exactly range.
        assertEquals("设置成功", toast())
        assertEquals(range, habit(hid, name))
    }

    @Test
    fun habitsKeepTheirRangesAndSeasonsPickDates() {
        val hid = newHome("K-120", "SN-K120")
        choose("K-120")
        // The cloud holds the screens' own defaults, so the cover shows them whichever comes first.
        api("home/modify-habit", """{"homeId":$hid,"habitName":"温度","minValue":24,"maxValue":26}""")
        api("home/modify-habit", """{"homeId":$hid,"habitName":"湿度","minValue":30,"maxValue":40}""")
        val menu = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.MyHabitActivity")))
        click(menu, R.id.wendu)
        val set = Screens.next(menu)
        assertEquals("温度", text(set, R.id.navTitle))
        // One mark of the scale is 40 dp converted to pixels; at density 1.5 that is 60 px.
        val item = 40 * app.resources.displayMetrics.density
        // Moving up two marks takes the upper value from the cloud's 26 to 28, one per mark.
        save(hid, "温度", 24 to 28, set, 2 * item)   // the upper handle up two marks
        // Opened again, the cover shows the cloud's 24..28 (five rows), and 确定 saves it unchanged.
        val again = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.HabitTemperatureActivity")))
        // 24..28 inclusive is five values, so the cover is five marks tall: 5 × item pixels,
        // truncated.
        assertTrue(Screens.waitUntil { again.findViewById<View>(R.id.tempCover).layoutParams.height == (5 * item).toInt() })
        save(hid, "温度", 24 to 28, again)
        save(hid, "湿度", 30 to 40, Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.HabitWetActivity"))))

        click(menu, R.id.siji)
        val seasons = Screens.next(menu)
        // The first two seasons start with these default dates.
        assertEquals(listOf("3月1日", "6月1日"), listOf(text(seasons, R.id.timeStart1), text(seasons, R.id.timeStart2)))
        assertEquals(listOf("5月31日", "8月31日"), listOf(text(seasons, R.id.timeEnd1), text(seasons, R.id.timeEnd2)))
        click(seasons, R.id.timeStart2)
        val d = Screens.dialog()!!
        // Wheel indexes are zero-based: month 4 is 5月 and day 19 is 20日.
        d.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.dateMonth).currentItem = 4
        d.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.dateDay).currentItem = 19
        clickDialog(R.id.confirmSure)
        // Moving the second season's start to 5月20日 pulls the first season's end to the day
        // before, 5月19日.
        assertEquals(listOf("5月20日", "5月19日"), listOf(text(seasons, R.id.timeStart2), text(seasons, R.id.timeEnd1)))
        click(seasons, R.id.timeEnd2)
        Screens.dialog()!!.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.dateMonth).currentItem = 7
        // Index 7 is 8月 and index 30 is 31日. The third season then starts on the day after, 9月1日.
        Screens.dialog()!!.findViewById<com.bigkoo.pickerview.lib.WheelView>(R.id.dateDay).currentItem = 30
        clickDialog(R.id.confirmSure)
        assertEquals(listOf("8月31日", "9月1日"), listOf(text(seasons, R.id.timeEnd2), text(seasons, R.id.timeStart3)))
    }

    @Test
    fun citiesAreSearchedByPrefixAndTheMapPointIsPickedWhileAMapsLocationFails() {
        // AMap's location service runs in-process; it has no server here, so each request ends on
        // the screen's error path.
        System.setProperty("robolectric.bindRealServices", "true")
        // The property is cleared in finally, so later tests do not bind real services.
        try { cityAndPoint() } finally { System.clearProperty("robolectric.bindRealServices") }
    }

    private fun cityAndPoint() {
        val point = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.PickPointActivity")))
        // Each poll idles one second of time, giving the location request up to 40 s to fail.
        assertTrue(Screens.waitUntil(40_000) { Screens.idle(1_000); toast() == "定位失败" })
        click(point, R.id.pointCity)
        val cities = Screens.next(point)
        val list = cities.findViewById<RecyclerView>(R.id.cityList)
        assertTrue(Screens.waitUntil { list.adapter!!.itemCount > 3 })
        assertTrue(Screens.waitUntil(40_000) { Screens.idle(1_000); text(cities, R.id.recentCity) == "定位失败" })
        val result = cities.findViewById<AdapterView<*>>(R.id.cityResult)
        fun found() = (0 until result.childCount).map { result.getChildAt(it).findViewById<TextView>(R.id.cityName).text.toString() }
        // Typed letters match the start of a city's spelling: HANG finds only 杭州市, and 广 finds
        // only 广州市.
        type(cities, R.id.searchInput, "HANG")
        Screens.idle()
        assertEquals(listOf("杭州市"), found())
        type(cities, R.id.searchInput, "广")
        Screens.idle()
        assertEquals(listOf("广州市"), found())
        // Picking a result returns its LatLng as the result extra and finishes the city screen.
        result.performItemClick(null, 0, 0)
        assertTrue(cities.isFinishing)
        val ll = shadowOf(cities).resultIntent.getParcelableExtra<com.amap.api.maps2d.model.LatLng>("result")!!
        // The point for 广州市 to three decimals.
        assertEquals(23.129 to 113.264, ll.latitude to ll.longitude)
        answer(point, cities)
        type(point, R.id.pointText, "天河路1号")
        click(point, R.id.navRight)
        assertTrue(point.isFinishing)
        // The point screen returns an AddressInfo whose ads field is the typed address.
        val picked = shadowOf(point).resultIntent.getParcelableExtra<com.ixrario.smart.dev.model.AddressInfo>("result")!!
        assertEquals("天河路1号", picked.ads)
    }

    @Test
    fun aStaleSerialIsNotReplacedAndTheScreenStaysOpen() {
        val hid = newHome("L-130", "SN-L130")
        val hub = hub("L-130")
        // The serial is changed through the cloud behind the hub's back, so the hub still holds
        // SN-L130.
        api("home/update-sn", """{"homeId":$hid,"oldSn":"SN-L130","newSn":"SN-L131"}""")   // changed elsewhere meanwhile
        grid(hub, R.id.uploadList, 6)
        val snw = Screens.next(hub)
        type(snw, R.id.deviceId, "SN-L132")
        click(snw, R.id.navRight)
        assertTrue(Screens.waitUntil { Screens.dialog()?.isShowing != true })
        // The replacement is refused. The screen stays open, home_info keeps the old serial, and
        // the cloud keeps the one set through the API.
        assertTrue(!snw.isFinishing)
        assertEquals("SN-L130", (SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean).deviceSn)
        assertEquals("SN-L131", homes().single().get("deviceSn").asString)
    }

    @Test
    fun onlyTheOwnerDeletesAHome() {
        val hid = newHome("M-140", "SN-M140")
        val member = fresh()
        // Adds a member with role 1, then swaps the token, so api() and the screens act as that
        // member.
        api("home/add-member", """{"homeId":$hid,"mobile":"$member","role":1}""")
        token = Screens.captchaLogin(member)
        val hub = hub("M-140")
        click(hub, R.id.deleteIcon)
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { Screens.dialog()?.isShowing != true })
        // A member's delete is refused: the hub stays open and the home remains.
        assertTrue(!hub.isFinishing)
        assertEquals("M-140", homes().single().get("homeNo").asString)
    }

    @Test
    fun theSyncReportsAFailedReplyAndGivesUpAfterAMinute() {
        val hid = newHome("N-150", "SN-N150")
        val hub = hub("N-150")
        session.deviceEntityDao.insert(com.ixrario.smart.db.entity.DeviceEntity().apply { homeId = hid; name = "台灯"; st = 10100; si = 4; productId = 1001; typeId = 101 })
        grid(hub, R.id.uploadList, 1)
        val host = MqttClient("tcp://127.0.0.1:1883", "host-N150", MemoryPersistence()).apply { connect() }
        try {
            // The same republishing loop as the successful sync; code 1 ends in 同步失败.
            assertTrue(Screens.waitUntil(20_000) {
                host.publish("FMQ/SH-COMPANY/SN-N150/UPLOAD/1004",
                    MqttMessage("""{"payload":{"control":"device-list","code":1,"message":"busy"}}""".toByteArray()))
                Thread.sleep(300)
                toast() == "同步失败"
            })
        } finally {
            host.disconnect()
        }
        Thread.sleep(1000)   // replies still on their way arrive before the next upload
        Screens.idle()
        // A second upload gets no reply. After 30 s of idle time the wait is still shown, and
        // after 31 s more, 61 s in all, it has closed.
        grid(hub, R.id.uploadList, 1)
        Screens.idle(30_000)
        assertTrue(syncShown())
        Screens.idle(31_000)
        assertTrue(!syncShown())
    }
}

