/*
 * Drives the scene, automation and security screens under Robolectric and checks what they save.
 * Each test first calls home() to log in a new account and create its rooms, seeds data through
 * Screens.api with that token, and opens the hub from the home list. It then walks the screens
 * with clicks, dialogs and tab switches, and checks the outcome three ways: through the same API,
 * through the host lines of Screens.cloudLog, and through the local database. home() fills token,
 * sn and homeId, which api(), hub() and the MQTT step read, so it must run first in every test.
 * Child screens opened for a result go through forResult, which passes intents through a Parcel in
 * both directions.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.lib.WheelView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.CacheSceneItemDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.fragment.SceneCheckHostFragment
import com.ixrario.smart.dev.ui.fragment.SceneCheckPanelFragment
import com.ixrario.smart.dev.ui.fragment.SceneCheckVideoFragment
import com.ixrario.smart.dev.ui.fragment.SceneHostFragment
import com.ixrario.smart.dev.ui.fragment.ScenePanelFragment
import com.ixrario.smart.dev.ui.fragment.SceneVideoFragment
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

/** Scene steps through the screens, shared by SceneJobsTest and TimerJobsTest. */
abstract class SceneSteps {
    /**
     * Runs after every test and drops the saved token, so the next test starts logged out and logs
     * in with its own account.
     */
    @After fun logOut() = SPUtils.getInstance().removeKey("user_token")

    /**
     * Counter shared by fresh() and the home name in home(); it only grows during a test instance.
     */
    protected var n = 0
    /**
     * Builds an 11-character phone-like number: "137", then 8 digits made of the last 7 clock
     * digits times 10 plus the counter. For example, a clock ending in 1234567 with n = 0 gives
     * "13712345670". The counter fills the last digit, so two calls in the same millisecond still
     * differ while n stays below 10.
     */
    protected fun fresh() = "137%08d".format(System.currentTimeMillis() % 10_000_000 * 10 + n++)
    /**
     * Set by home() from the captcha login; api() sends it with every call, so reading it before
     * home() throws.
     */
    protected lateinit var token: String
    /**
     * The device serial the cloud returns for the new home; the MQTT reply topic and the client id
     * are built from it.
     */
    protected lateinit var sn: String
    protected var homeId = 0L
    /**
     * Sends the JSON body to the given path with this test's login; result() below reads only its
     * "result" member.
     */
    protected fun api(path: String, body: String) = Screens.api(path, body, token)
    protected fun result(path: String, body: String) = api(path, body).get("result")
    /**
     * The trailing space after the path keeps "scene/execute" from matching
     * "scene/execute/addr-channel" lines.
     */
    protected fun hostLog(what: String) = Screens.cloudLog.readLines().filter { it.startsWith("host $what ") }
    /**
     * Lets pending work run first, so a toast posted by a callback is seen; returns null if no
     * toast has been shown.
     */
    protected fun toast(): String? { Screens.idle(); return ShadowToast.getTextOfLatestToast()?.toString() }
    /**
     * Fails the test when the view has no click listener, because performClick then returns false.
     */
    protected fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    protected fun click(v: View, id: Int) = assertTrue(v.findViewById<View>(id).performClick())

    /** A fresh account with one home: a floor and two rooms on it; returns (homeId, roomIds). */
    protected fun home(): Pair<Long, List<Long>> {
        // Logs in with a new number each time, so tests never share an account.
        token = Screens.captchaLogin(fresh())
        // The serial takes the last five digits of nanoTime, which keeps it likely to differ
        // between homes made in one run.
        val h = result("home/create", """{"name":"家${n}","deviceSn":"SN${System.nanoTime() % 100000}"}""").asJsonObject
        val hid = h.get("homeId").asLong
        homeId = hid
        sn = h.get("deviceSn").asString
        // Type 0 makes the floor; the two rooms below use type 1 with the floor as parentId, which
        // gives the one-floor, two-room tree that pickRoom searches.
        val floor = result("home/add-room", """{"homeId":$hid,"name":"一楼","type":0}""").asJsonObject.get("roomId").asLong
        val rooms = listOf("客厅", "卧室").map {
            result("home/add-room", """{"homeId":$hid,"name":"$it","type":1,"parentId":$floor}""").asJsonObject.get("roomId").asLong
        }
        return hid to rooms
    }

    /** The home list, then the home's hub (its rooms downloaded). */
    protected fun hub(): Activity {
        val homes = Screens.launch(Intent(RuntimeEnvironment.getApplication(), HomeListActivity::class.java))
        val rv = homes.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter has items and the RecyclerView has laid out a child, since the
        // first child is clicked next.
        assertTrue(Screens.waitUntil { (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 0 })
        rv.getChildAt(0).performClick()
        val hub = Screens.next(homes)
        // The database outlives a test: count this home's rows, not those an earlier test left.
        val rooms = DbManager.getDaoSession(hub).roomEntityDao.queryBuilder().where(RoomEntityDao.Properties.HomeId.eq(homeId))
        // Three rows means the floor and both rooms have reached the local database; screens
        // opened after this rely on them.
        assertTrue(Screens.waitUntil { rooms.count() == 3L })
        return hub
    }

    /** The hub's "场景管理" entry. */
    protected fun sceneList(): AppCompatActivity {
        val hub = hub()
        // Position 2 of the hub menu opens the scene list; positions 3 and 7 are used the same way
        // further down.
        hub.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, 2, 2)
        return Screens.next(hub) as AppCompatActivity
    }

    /**
     * Reified so that `is F` can find the fragment of that class; first() throws if the chosen tab
     * has not attached one.
     */
    protected inline fun <reified F : Fragment> tab(a: AppCompatActivity, i: Int): View {
        a.findViewById<TabLayout>(R.id.messageIndicator).getTabAt(i)!!.select()
        // Lets the tab switch attach its fragment before the fragment manager is searched.
        Screens.idle()
        return a.supportFragmentManager.fragments.first { it is F }.requireView()
    }

    /**
     * Builds each cell through the adapter with no convertView instead of reading laid-out
     * children, so it lists every item even when the grid was never measured.
     */
    protected fun gridNames(page: View): List<String> {
        val g = page.findViewById<GridView>(R.id.gridView)
        return (0 until g.adapter.count).map { g.adapter.getView(it, null, g).findViewById<TextView>(R.id.sceneName).text.toString() }
    }
    /**
     * A new view from the adapter, not the one on screen; clicks still reach the listeners the
     * adapter binds into it.
     */
    protected fun gridItem(page: View, i: Int): View = page.findViewById<GridView>(R.id.gridView).let { it.adapter.getView(i, null, it) }
    /** A person's tap on a check box (the code tells taps from set-by-code by isPressed). */
    protected fun tap(b: CompoundButton) { b.isPressed = true; b.performClick(); b.isPressed = false }

    /**
     * Looks only at the first floor row, which is the only floor home() creates, and clicks the
     * room's name view. It fails with "no room" when the name is absent.
     */
    protected fun pickRoom(page: View, name: String) {
        val floors = page.findViewById<ListView>(R.id.roomList)
        // Each floor row holds its own nested list with the same id, roomList, so the second
        // lookup is made inside row 0.
        val rooms = floors.adapter.getView(0, null, floors).findViewById<AdapterView<*>>(R.id.roomList)
        for (i in 0 until rooms.adapter.count) {
            val v = rooms.adapter.getView(i, null, rooms as ViewGroup).findViewById<TextView>(R.id.roomName)
            if (v.text == name) { v.performClick(); Screens.idle(); return }
        }
        error("no room $name")
    }

    /** Opens what [a] started for a result, lets [act] work it, and hands its result back to [a]. */
    protected fun forResult(a: Activity, act: (Activity) -> Unit) {
        // Takes the most recent start-for-result off the shadow's queue, so each call handles one
        // start and a later call sees the next.
        val req = shadowOf(a).nextStartedActivityForResult
        val b = Screens.launch(parceled(req.intent))
        act(b)
        // The child must have called finish before its result is read; the describe text explains
        // a failure.
        assertTrue(Screens.describe(b), b.isFinishing)
        // Delivers the child's result code and result intent back to the parent, again parceled,
        // as onActivityResult would get them.
        shadowOf(a).receiveResult(req.intent, shadowOf(b).resultCode, parceled(shadowOf(b).resultIntent))
        Screens.idle()
    }

    /** An intent as another activity gets it on a device: through a Parcel, not the same objects. */
    protected fun parceled(i: Intent): Intent {
        val p = Parcel.obtain()
        // The read position has to go back to 0 after writing, or createFromParcel would read from
        // the end; recycle runs even if reading fails.
        try { i.writeToParcel(p, 0); p.setDataPosition(0); return Intent.CREATOR.createFromParcel(p) } finally { p.recycle() }
    }

    /**
     * Opens the hex keypad dialog and presses keys by position, so the digit value is also the key
     * index. For example, hex(add, R.id.updateAddr, 0, 7) saves addr 7, and a single 10 shows as
     * "0A".
     */
    protected fun hex(a: Activity, id: Int, vararg digits: Int) {
        click(a, id)
        val d = Screens.dialog()!!
        val keys = d.findViewById<AdapterView<*>>(R.id.keyList)
        for (k in digits) keys.performItemClick(null, k, k.toLong())
        d.findViewById<View>(R.id.confirmSure).performClick()
        Screens.idle()
    }
    /**
     * Presses the sure button of the dialog currently shown; it throws if no dialog is up.
     */
    protected fun confirm() { Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick(); Screens.idle() }

    /** Taps "+" on the device task screen until its parameters have come from the cloud, then picks [pos]. */
    protected fun addParam(cfg: Activity, pos: Int) {
        // The outer wait taps "+" again on each retry, with a short inner wait for the parameter
        // menu, until the parameters have arrived and the menu dialog shows.
        assertTrue(Screens.waitUntil { click(cfg, R.id.addParam); Screens.waitUntil(200) { Screens.dialog()?.findViewById<View>(R.id.menuList) != null } })
        menuPick(pos)
    }
    protected fun menuPick(pos: Int) {
        // Picks by position in the menu dialog now shown; each test passes the row it wants.
        Screens.dialog()!!.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, pos, pos.toLong())
        Screens.idle()
    }
    protected fun delay(seconds: Int) {
        // The wheel's item index is taken as the number of seconds: delay(3) is saved as
        // delaySecond 3 and delay(5) as delay 5.
        Screens.dialog()!!.findViewById<WheelView>(R.id.timerSecond).currentItem = seconds
        confirm()
    }
    protected fun rows(a: Activity, id: Int) = rows(a.window.decorView, id)
    protected fun rows(root: View, id: Int): List<View> {
        val rv = root.findViewById<RecyclerView>(id)
        // Measures and lays the list out as a 1080×4000 screen so that child rows exist under
        // Robolectric; only rows that fit in that height come back.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    /** A long-press drag of row [from] onto row [to], through the ItemTouchHelper the screen attached. */
    protected fun drag(a: Activity, id: Int, from: Int, to: Int) {
        // rows() is called for its layout, so that the view holders for the from and to positions
        // exist.
        val rv = a.findViewById<RecyclerView>(id).also { rows(a, id) }
        // ItemTouchHelper attaches itself as an item decoration, so it is found there; single()
        // fails if the screen attached none or more than one.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is read from the private field by reflection so its hooks can be called
        // directly, without touch events.
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val vh = rv.findViewHolderForAdapterPosition(from)!!
        // Select, move and then clear, in the same order a real drag ends. For example, dragging
        // row 0 to row 1 of 调光灯, 窗帘, 吊灯 saves 窗帘, 调光灯, 吊灯.
        cb.onSelectedChanged(vh, ItemTouchHelper.ACTION_STATE_DRAG)
        cb.onMove(rv, vh, rv.findViewHolderForAdapterPosition(to)!!)
        cb.clearView(rv, vh)
        Screens.idle()
    }
    protected fun rowTexts(a: Activity, id: Int, field: Int) = rowTexts(a.window.decorView, id, field)
    /**
     * Returns one text per laid-out row, read from the given field.
     */
    protected fun rowTexts(root: View, id: Int, field: Int) = rows(root, id).map { it.findViewById<TextView>(field).text.toString() }
    protected fun pickRoomIn(a: Activity, name: String) {
        val floors = a.findViewById<ListView>(R.id.roomList)
        val rooms = floors.adapter.getView(0, null, floors).findViewById<AdapterView<*>>(R.id.roomList)
        // Matches on the adapter's RoomEntity name rather than on a view's text; first() throws
        // when no room has that name.
        val i = (0 until rooms.adapter.count).first { (rooms.adapter.getItem(it) as RoomEntity).name == name }
        rooms.performItemClick(null, i, i.toLong())
        Screens.idle()
    }

    /** The "+" of the video tab with a room picked, a name, an address, a channel and a task. */
    protected fun addVideoScene(list: AppCompatActivity, name: String, addr: Int = 1, task: (Activity) -> Unit): Activity {
        // Tab 1 is the video tab; the room picked there is the room the add screen starts with.
        val video = tab<SceneVideoFragment>(list, 1)
        pickRoom(video, "客厅")
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        add.findViewById<EditText>(R.id.sceneName).setText(name)
        // The address menu position is passed to addVideoScene: the default 1 saves addr 8, and
        // position 9 saves 0xF1.
        click(add, R.id.updateAddr); menuPick(addr)
        // Channel key 2 is why every video scene made here is saved with channel 2.
        hex(add, R.id.updateChannel, 2)
        click(add, R.id.setSceneTask)
        // The task screen must be confirmed with navRight inside the callback, or forResult's
        // finishing check fails.
        forResult(add) { t -> task(t); click(t, R.id.navRight) }
        assertEquals("已设置", add.findViewById<TextView>(R.id.sceneTask).text.toString())
        click(add, R.id.navRight)
        assertTrue(Screens.describe(add), Screens.waitUntil { add.isFinishing })
        // Returns once the add screen is finishing, which the save answer triggers.
        return add
    }
}

/** Scenes, driven through the screens from the home hub against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class SceneJobsTest : SceneSteps() {
    /**
     * Seeds two host scenes, one video scene and one panel key scene, then lists, filters, runs,
     * hides and deletes each kind from its tab.
     */
    @Test
    fun sceneListsFilterRunShowHideAndDeleteInBatches() {
        val (hid, rooms) = home()
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"回家","addr":7,"channel":1}""")
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[1]},"sceneName":"睡眠","addr":7,"channel":2}""")
        result("scene/add-smart-scene", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"观影","addr":8,"channel":1,"state":1}""")
        val panel = result("home/add-panel", """{"homeId":$hid,"roomId":${rooms[1]},"panelName":"床头面板","type":1,"addr":9}""").asJsonObject.get("id").asLong
        result("home/panel/add-config", """[{"panelId":$panel,"keyIndex":0,"keyName":"全关","type":3,"typeName":"场景"}]""")
        val list = sceneList()

        // Host scenes: listed into the cache, filtered by room, run through the cloud, deleted in a batch.
        val host = tab<SceneHostFragment>(list, 0)
        assertTrue(Screens.describe(list), Screens.waitUntil { gridNames(host) == listOf("回家", "睡眠") })
        // Counts only this home's cache rows, because the database keeps rows from earlier tests.
        assertEquals(2, DbManager.getDaoSession(list).cacheSceneItemDao.queryBuilder().where(CacheSceneItemDao.Properties.HomeId.eq(hid)).count())
        pickRoom(host, "卧室")
        // 卧室 is rooms[1], so the filter keeps only 睡眠.
        assertEquals(listOf("睡眠"), gridNames(host))
        click(gridItem(host, 0), R.id.gridLayout)
        assertTrue(Screens.waitUntil { toast() == "执行成功" })
        // 睡眠 was seeded with channel 2, which ties the logged run to the filtered cell.
        assertTrue(hostLog("scene/execute").last().contains("\"channel\":2"))
        // In edit mode a click on a cell selects it instead of running it, so listDel deletes the
        // selection.
        click(host, R.id.listEdit)
        click(gridItem(host, 0), R.id.gridLayout)
        click(host, R.id.listDel)
        confirm()
        assertTrue(Screens.waitUntil { gridNames(host).isEmpty() })
        host.findViewById<View>(R.id.allDevices).performClick()
        // After the filtered delete, 全部 still shows the scene from the other room.
        assertEquals(listOf("回家"), gridNames(host))

        // Video scenes: run through the cloud as "video", hidden with its box, deleted in a batch.
        val video = tab<SceneVideoFragment>(list, 1)
        assertTrue(Screens.waitUntil { gridNames(video) == listOf("观影") })
        click(gridItem(video, 0), R.id.gridLayout)
        assertTrue(Screens.waitUntil { hostLog("scene/execute/addr-channel").any { it.contains("\"video\"") } })
        tap(gridItem(video, 0).findViewById(R.id.hideState))
        // Polls the cloud until the hidden scene's state has become 0.
        assertTrue(Screens.waitUntil { result("scene/smart-scene-all", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray[0].asJsonObject.get("state").asInt == 0 })
        click(video, R.id.listEdit)
        click(gridItem(video, 0), R.id.gridLayout)
        click(video, R.id.listDel)
        confirm()
        assertTrue(Screens.waitUntil { gridNames(video).isEmpty() })

        // Panel key scenes: listed, run as "panel", hidden in a batch.
        val keys = tab<ScenePanelFragment>(list, 2)
        // A panel key scene is listed under the panel's name, not under its key name.
        assertTrue(Screens.waitUntil { gridNames(keys) == listOf("床头面板") })
        click(gridItem(keys, 0), R.id.gridLayout)
        assertTrue(Screens.waitUntil { hostLog("scene/execute/addr-channel").any { it.contains("\"panel\"") } })
        click(keys, R.id.listEdit)
        click(gridItem(keys, 0), R.id.gridLayout)
        click(keys, R.id.listHide)
        // The batch hide is checked on the cloud side as state 0 for the key scene.
        assertTrue(Screens.waitUntil { result("home/panel/key-scenes", """{"homeId":$hid,"roomId":0}""").asJsonArray[0].asJsonObject.get("state").asInt == 0 })
    }

    /**
     * Builds a host scene with an icon, a timer, an address and a channel, then edits its channel,
     * room and name, sends it to the host, copies it and deletes it.
     */
    @Test
    fun hostSceneAddedWithTimerAndAddressThenEditedCopiedSentAndDeleted() {
        val (hid, rooms) = home()
        val list = sceneList()
        val host = tab<SceneHostFragment>(list, 0)
        pickRoom(host, "客厅")
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        assertEquals("客厅", add.findViewById<TextView>(R.id.sceneRoom).text.toString())
        click(add, R.id.sceneIcon)
        forResult(add) { icons ->
            val grid = icons.findViewById<AdapterView<*>>(R.id.iconList)
            assertTrue(Screens.waitUntil { grid.adapter.count > 0 })
            // The first icon also fills the name 回家, and its image path ends in home.png, as
            // checked after saving.
            grid.performItemClick(null, 0, 0)
        }
        assertEquals("回家", add.findViewById<EditText>(R.id.sceneName).text.toString())
        click(add, R.id.updateTimer)
        forResult(add) { timers ->
            click(timers, R.id.navIcon)
            forResult(timers) { set ->
                click(set, R.id.repeatSet)
                // The second repeat option is what gets stored as the loops string "0111110"
                // checked below.
                Screens.dialog()!!.findViewById<View>(R.id.dialogMenu2).performClick()
                click(set, R.id.navRight)
            }
            click(timers, R.id.navRight)
        }
        assertEquals("1个", add.findViewById<TextView>(R.id.sceneTimer).text.toString())
        // Keys 0 then 7 store addr 7, which the settings screen later shows as "07".
        hex(add, R.id.updateAddr, 0, 7)
        hex(add, R.id.updateChannel, 1)
        click(add, R.id.navRight)
        assertTrue(Screens.describe(add), Screens.waitUntil { add.isFinishing })
        val saved = result("scene/scene-list", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject
        assertEquals("回家", saved.get("name").asString)
        assertTrue(saved.get("imageIcon").asString.endsWith("/icons/scene/home.png"))
        assertEquals(rooms[0], saved.get("roomId").asLong)
        assertEquals(7, saved.get("addr").asInt); assertEquals(1, saved.get("channel").asInt)
        val id = saved.get("id").asLong
        val detail = result("scene/scene-detail", "$id").asJsonObject
        assertEquals("0111110", detail.getAsJsonArray("timerData")[0].asJsonObject.get("loops").asString)
        // The saved scene also lands in the local scene table under its cloud id.
        assertTrue(DbManager.getDaoSession(list).sceneEntityDao.load(id).sceneData.contains("回家"))

        // Its settings, from the scene's menu.
        Screens.idle(); shadowOf(list).nextStartedActivity
        // Calling onResume by hand makes the host tab reload the list.
        list.supportFragmentManager.fragments.first { it is SceneHostFragment }.onResume()
        assertTrue(Screens.waitUntil { gridNames(host) == listOf("回家") })
        click(gridItem(host, 0), R.id.sceneMenu)
        val set = Screens.next(list)
        assertTrue(Screens.waitUntil { set.findViewById<TextView>(R.id.sceneName).text == "回家" })
        assertEquals("07", set.findViewById<TextView>(R.id.sceneAddr).text.toString())
        // Keys 0 and 3 set channel 3, which the cloud shows once the change is saved.
        hex(set, R.id.updateChannel, 0, 3)
        assertTrue(Screens.waitUntil { result("scene/scene-detail", "$id").asJsonObject.get("channel").asInt == 3 })
        click(set, R.id.updateRoom)
        forResult(set) { r -> pickRoomIn(r, "卧室") }
        assertTrue(Screens.waitUntil { result("scene/scene-detail", "$id").asJsonObject.get("roomId").asLong == rooms[1] })
        click(set, R.id.updateName)
        forResult(set) { e -> e.findViewById<EditText>(R.id.inputEdit).setText("离家"); click(e, R.id.navRight) }
        assertTrue(Screens.waitUntil { result("scene/scene-detail", "$id").asJsonObject.get("sceneName").asString == "离家" })
        click(set, R.id.navRight)
        assertTrue(Screens.waitUntil { hostLog("scene/scene-to-host").any { it.contains("离家") } })
        // Shown, though a late answer to an earlier edit may toast after it.
        assertTrue(Screens.waitUntil { toast(); ShadowToast.showedToast("场景已下发") })
        // The host's reply comes back over MQTT, on the home's upload topic.
        val box = MqttClient("tcp://127.0.0.1:1883", "host-$sn", MemoryPersistence()).apply { connect() }
        val reply = """{"time":"now","payload":{"control":"scene-info","code":0,"message":"ok"}}"""
        // Publishes with QoS 1, not retained, up to five times, each followed by a wait for the
        // success toast; any() stops at the first try that sees it.
        assertTrue((1..5).any { box.publish("FMQ/SH-COMPANY/$sn/UPLOAD/1004", reply.toByteArray(), 1, false); Screens.waitUntil(2000) { toast() == "下发成功" } })
        // The settings screen is still open at this point, so copy and delete follow from it.
        box.disconnect()
        click(set, R.id.copyScene)
        val copy = Screens.next(set)
        // The copy opens with the room changed earlier, 卧室, not the original 客厅.
        assertEquals("卧室", copy.findViewById<TextView>(R.id.sceneRoom).text.toString())
        click(set, R.id.sceneDelete)
        confirm()
        assertTrue(Screens.waitUntil { set.isFinishing })
        // After the delete the home has no host scenes left.
        assertEquals(0, result("scene/scene-list", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.size())
    }

    /**
     * Builds a video scene whose task links a host scene with a 5-second delay, then renames it,
     * reopens its task, sends it to the host, copies it and deletes it.
     */
    @Test
    fun videoSceneAddedWithLinkedSceneAndDelayThenEditedSentAndDeleted() {
        val (hid, _) = home()
        // A host scene with roomId 0; it is the single row the picker's host tab must show.
        result("scene/scene-add", """{"homeId":$hid,"roomId":0,"sceneName":"回家","addr":7,"channel":1}""")
        val list = sceneList()
        addVideoScene(list, "观影") { task ->
            click(task, R.id.addParam)
            forResult(task) { pick ->
                val host = tab<SceneCheckHostFragment>(pick as AppCompatActivity, 0)
                assertTrue(Screens.waitUntil { rowTexts(host, R.id.sceneList, R.id.deviceName) == listOf("回家") })
                rows(host, R.id.sceneList)[0].performClick(); Screens.idle()
                click(pick, R.id.navRight)
            }
            assertEquals(listOf("回家"), rowTexts(task, R.id.sceneList, R.id.deviceName))
            // Sets the delay on the linked scene's own row.
            click(rows(task, R.id.sceneList)[0], R.id.taskDelay); delay(5)
        }
        val smart = result("scene/smart-scene-all", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject
        assertEquals("观影", smart.get("sceneName").asString)
        assertEquals(8, smart.get("addr").asInt); assertEquals(2, smart.get("channel").asInt)
        val linked = JsonParser.parseString(smart.get("sceneCmd").asString).asJsonArray.single().asJsonObject
        // The linked host scene appears in sceneCmd with these st and si values and the delay
        // picked above.
        assertEquals(99999, linked.get("st").asInt); assertEquals(2, linked.get("si").asInt)
        assertEquals(5, linked.get("delay").asInt)

        // Its settings, from the video tab's menu.
        val video = tab<SceneVideoFragment>(list, 1)
        // The tab switch alone does not reload the grid, so onResume is called by hand.
        list.supportFragmentManager.fragments.first { it is SceneVideoFragment }.onResume()
        assertTrue(Screens.waitUntil { gridNames(video) == listOf("观影") })
        click(gridItem(video, 0), R.id.sceneMenu)
        val set = Screens.next(list)
        assertTrue(Screens.waitUntil { set.findViewById<TextView>(R.id.sceneName).text == "观影" })
        click(set, R.id.updateName)
        forResult(set) { e -> e.findViewById<EditText>(R.id.inputEdit).setText("影院"); click(e, R.id.navRight) }
        val id = smart.get("sceneId").asLong
        assertTrue(Screens.waitUntil { result("scene/smart-scene-detail", "$id").asJsonObject.get("sceneName").asString == "影院" })
        click(set, R.id.setSceneTask)
        // Reopening the task shows the linked scene again; confirming it unchanged toasts 修改成功.
        forResult(set) { t -> assertEquals(listOf("回家"), rowTexts(t, R.id.sceneList, R.id.deviceName)); click(t, R.id.navRight) }
        assertTrue(Screens.waitUntil { toast() == "修改成功" })
        // taskJson stays "[]", because the task holds a linked scene and no device tasks.
        assertEquals("[]", result("scene/smart-scene-detail", "$id").asJsonObject.get("taskJson").asString)
        click(set, R.id.navRight)
        assertTrue(Screens.waitUntil { hostLog("scene/scene-to-host").any { it.contains("影院") } })
        click(set, R.id.copyScene)
        val copy = Screens.next(set)
        assertEquals("客厅", copy.findViewById<TextView>(R.id.sceneRoom).text.toString())
        // The copy keeps the room and shows its task as set.
        assertEquals("已设置", copy.findViewById<TextView>(R.id.sceneTask).text.toString())
        click(set, R.id.sceneDelete)
        confirm()
        assertTrue(Screens.waitUntil { set.isFinishing })
        assertEquals(0, result("scene/smart-scene-all", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.size())
    }

    /**
     * Four devices are picked for a host scene and given tasks in three ways: a lamp through its
     * menu, the dimmer through its lamp dialog and the curtain through the config screen. A batch
     * task, a delay, a removal and a drag follow, and the saved order and values are checked.
     */
    @Test
    fun sceneDeviceTasksAddedSetBatchedDelayedOrderedAndRemoved() {
        val (hid, rooms) = home()
        result("home/upload/devices", """[
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"吊灯","productId":1001,"typeId":101,"st":10101,"si":1,"addr":1,"channel":1,"brand":1},
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"筒灯","productId":1001,"typeId":101,"st":10101,"si":2,"addr":1,"channel":2,"brand":1},
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"窗帘","productId":1005,"typeId":201,"st":20101,"si":3,"addr":2,"channel":1,"brand":1},
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"调光灯","productId":1002,"typeId":102,"st":10201,"si":4,"addr":3,"channel":1,"brand":1}]""")
        val list = sceneList()
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.updateDevice)
        forResult(add) { devs ->
            click(devs, R.id.navIcon)
            forResult(devs) { check ->
                assertTrue(Screens.waitUntil { rowTexts(check, R.id.deviceList, R.id.deviceName).size == 4 })
                // 卧室 has none of them; 全部 lists the whole home's again.
                pickRoom(check.window.decorView, "卧室")
                assertEquals(0, rowTexts(check, R.id.deviceList, R.id.deviceName).size)
                check.findViewById<View>(R.id.allDevices).performClick()
                assertEquals(4, rowTexts(check, R.id.deviceList, R.id.deviceName).size)
                click(check, R.id.pickAll)
                click(check, R.id.navRight)
            }
            // The picked list shows the devices in the reverse of the upload order.
            assertEquals(listOf("调光灯", "窗帘", "筒灯", "吊灯"), rowTexts(devs, R.id.slideRecycler, R.id.deviceName))
            // A lamp's task through its menu, the dimmer's through its lamp dialog, the curtain's
            // through SceneDeviceConfigActivity.
            rows(devs, R.id.slideRecycler)[3].performClick(); menuPick(0)
            rows(devs, R.id.slideRecycler)[0].performClick()
            Screens.dialog()!!.let { d ->
                d.findViewById<CompoundButton>(R.id.boolCheck).isChecked = true
                // The dimmer's value 60 is saved under controlsMap key "2".
                d.findViewById<SeekBar>(R.id.valueSeek).progress = 60
                d.findViewById<View>(R.id.confirmSure).performClick(); Screens.idle()
            }
            rows(devs, R.id.slideRecycler)[1].performClick()
            // Row 1 is 窗帘; its second parameter and its 3-second delay are saved, with controlsMap
            // keys "1" and "2".
            forResult(devs) { cfg ->
                addParam(cfg, 1)
                click(cfg, R.id.taskDelay); delay(3)
                click(cfg, R.id.navRight)
            }
            // A batch task for the lamps, then a delay, a removal and a reorder.
            devs.findViewById<View>(R.id.lamp1).performClick()
            click(devs, R.id.multiDone)
            click(devs, R.id.pickAll)
            click(devs, R.id.multiDo); menuPick(0)
            devs.findViewById<View>(R.id.deviceAll).performClick()
            click(devs, R.id.multiDone)
            // Row 2 is 筒灯; it gets a delay and is then removed, which leaves three rows.
            click(rows(devs, R.id.slideRecycler)[2], R.id.taskDelay); delay(2)
            click(rows(devs, R.id.slideRecycler)[2], R.id.listDelete); confirm()
            assertEquals(listOf("调光灯", "窗帘", "吊灯"), rowTexts(devs, R.id.slideRecycler, R.id.deviceName))
            // Dragging row 0 onto row 1 puts 窗帘 first in the saved deviceData.
            drag(devs, R.id.slideRecycler, 0, 1)
            click(devs, R.id.navRight)
        }
        // The count shows the three tasks left after the removal.
        assertEquals("3个", add.findViewById<TextView>(R.id.sceneDevice).text.toString())
        add.findViewById<EditText>(R.id.sceneName).setText("全开")
        hex(add, R.id.updateAddr, 7); hex(add, R.id.updateChannel, 1)
        click(add, R.id.updateRoom)
        forResult(add) { r -> pickRoomIn(r, "客厅") }
        click(add, R.id.navRight)
        assertTrue(Screens.describe(add), Screens.waitUntil { add.isFinishing })
        val id = result("scene/scene-list", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject.get("id").asLong
        val tasks = result("scene/scene-detail", "$id").asJsonObject.getAsJsonArray("deviceData").map { it.asJsonObject }
        // The saved tasks follow the dragged order, not the upload order.
        assertEquals(listOf("窗帘", "调光灯", "吊灯"), tasks.map { it.get("deviceName").asString })
        assertEquals(3, tasks[0].get("delaySecond").asInt)
        assertEquals(setOf("1", "2"), tasks[0].getAsJsonObject("controlsMap").keySet())
        assertEquals(60, tasks[1].getAsJsonObject("controlsMap").getAsJsonObject("2").get("fv").asInt)
        assertEquals(1, tasks[2].getAsJsonObject("controlsMap").getAsJsonObject("1").get("fv").asInt)
    }

    /**
     * Adds one scene from each of the three picker tabs to a video scene's task, then unticks the
     * host scene in a second pick.
     */
    @Test
    fun scenesPickedForATaskFromTheHostVideoAndPanelTabs() {
        val (hid, rooms) = home()
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"回家","addr":7,"channel":1}""")
        result("scene/add-smart-scene", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"观影","addr":8,"channel":1}""")
        val panel = result("home/add-panel", """{"homeId":$hid,"roomId":${rooms[0]},"panelName":"门口面板","type":1,"addr":9}""").asJsonObject.get("id").asLong
        result("home/panel/add-config", """[{"panelId":$panel,"keyIndex":1,"keyName":"离家","type":3}]""")
        val list = sceneList()
        // Switches to the video tab, so the "+" below adds a video scene, whose task screen has
        // the scene picker.
        tab<SceneVideoFragment>(list, 1)
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.setSceneTask)
        forResult(add) { task ->
            click(task, R.id.addParam)
            forResult(task) { pick ->
                pick as AppCompatActivity
                for ((i, name) in listOf("回家", "观影", "门口面板").withIndex()) {
                    // Each loop pass opens the tab of the matching index and picks its only row.
                    val page = when (i) { 0 -> tab<SceneCheckHostFragment>(pick, 0); 1 -> tab<SceneCheckVideoFragment>(pick, 1); else -> tab<SceneCheckPanelFragment>(pick, 2) }
                    assertTrue(name, Screens.waitUntil { rowTexts(page, R.id.sceneList, R.id.deviceName) == listOf(name) })
                    rows(page, R.id.sceneList)[0].performClick(); Screens.idle()
                }
                click(pick, R.id.navRight)
            }
            assertEquals(setOf("回家", "观影", "门口面板"), rowTexts(task, R.id.sceneList, R.id.deviceName).toSet())
            // Picked again: the host scene shows ticked, and unticking it drops it from the task.
            click(task, R.id.addParam)
            forResult(task) { pick ->
                val host = tab<SceneCheckHostFragment>(pick as AppCompatActivity, 0)
                assertTrue(Screens.waitUntil { rows(host, R.id.sceneList).size == 1 })
                // On a second pick the host scene already in the task shows ticked, and clicking
                // it unticks it.
                assertTrue(rows(host, R.id.sceneList)[0].findViewById<CompoundButton>(R.id.selectCheck).isChecked)
                rows(host, R.id.sceneList)[0].performClick(); Screens.idle()
                click(pick, R.id.navRight)
            }
            // The task now keeps only the video scene and the panel key.
            assertEquals(setOf("观影", "门口面板"), rowTexts(task, R.id.sceneList, R.id.deviceName).toSet())
            click(task, R.id.navRight)
        }
        assertEquals("已设置", add.findViewById<TextView>(R.id.sceneTask).text.toString())
    }

    /**
     * Checks the rules: a type 9 scene runs by panel address and has no device tasks; adding
     * refuses to save until the fields are set; a device with no default task needs one; video
     * addresses go past 0F.
     */
    @Test
    fun sceneRulesSaveChecksAddressCodesVirtualScenesAndUntaskedDevices() {
        val (hid, rooms) = home()
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"面板场景","addr":9,"channel":3,"type":9}""")
        result("home/upload/devices", """[{"homeId":$hid,"roomId":${rooms[0]},"deviceName":"背景音乐","productId":1005,"typeId":201,"st":80101,"si":1,"addr":3,"channel":1,"brand":1}]""")
        val list = sceneList()
        // A virtual (type 9) scene runs by its panel address and channel, and has no device tasks.
        val host = tab<SceneHostFragment>(list, 0)
        assertTrue(Screens.waitUntil { gridNames(host) == listOf("面板场景") })
        click(gridItem(host, 0), R.id.gridLayout)
        // The run is logged as the addr-channel call with type "panel" and the scene's own address
        // 9 and channel 3.
        assertTrue(Screens.waitUntil { hostLog("scene/execute/addr-channel").any { it.contains("\"addr\":9,\"channel\":3,\"type\":\"panel\"") } })
        click(gridItem(host, 0), R.id.sceneMenu)
        val set = Screens.next(list)
        assertTrue(Screens.waitUntil { set.findViewById<TextView>(R.id.sceneName).text == "面板场景" })
        click(set, R.id.updateDevice)
        assertEquals("虚拟场景无设备任务", toast())
        // Drains every recorded start and checks that none of them opened the device list.
        assertTrue(generateSequence { shadowOf(set).nextStartedActivity }.none { it.component?.className?.endsWith("SceneDeviceListActivity") == true })

        // Adding refuses to save until name, room, address and channel are set; one hex digit is its low nibble.
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        // Save is tried after each field is set: first the name is missing, then the room, then
        // the address and channel.
        click(add, R.id.navRight); assertEquals("请设置场景名称", toast())
        add.findViewById<EditText>(R.id.sceneName).setText("测试")
        click(add, R.id.navRight); assertEquals("请选择所属房间", toast())
        click(add, R.id.updateRoom); forResult(add) { r -> pickRoomIn(r, "卧室") }
        click(add, R.id.navRight); assertEquals("请配置地址通道", toast())
        hex(add, R.id.updateAddr, 10)
        // Key 10 alone is shown as "0A".
        assertEquals("0A", add.findViewById<TextView>(R.id.sceneAddr).text.toString())
        // A device that gets no default task blocks the device list until it has one.
        click(add, R.id.updateDevice)
        forResult(add) { devs ->
            click(devs, R.id.navIcon)
            forResult(devs) { check -> click(check, R.id.pickAll); click(check, R.id.navRight) }
            click(devs, R.id.navRight)
            // The background-music device gets no default task, so leaving the list toasts until
            // it has one.
            assertEquals("请设置设备任务", toast())
            rows(devs, R.id.slideRecycler)[0].performClick()
            // Picking the second parameter on its config screen gives it a task, so the list can
            // be saved.
            forResult(devs) { cfg -> addParam(cfg, 1); click(cfg, R.id.navRight) }
            click(devs, R.id.navRight)
        }
        assertEquals("1个", add.findViewById<TextView>(R.id.sceneDevice).text.toString())

        // Video scene addresses: 07-0F, then F1-F9.
        addVideoScene(list, "F1场景", 9) { }
        assertEquals(0xF1, result("scene/smart-scene-all", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject.get("addr").asInt)
    }

    /**
     * Gives a video scene device tasks through the lamp's menu and the curtain's config screen,
     * and checks the taskCmd list saved to the cloud.
     */
    @Test
    fun panelDeviceTasksSetThroughOperationMenusAndPanelSceneConfig() {
        val (hid, rooms) = home()
        result("home/upload/devices", """[
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"吊灯","productId":1001,"typeId":101,"st":10101,"si":1,"addr":1,"channel":1,"brand":1},
            {"homeId":$hid,"roomId":${rooms[0]},"deviceName":"窗帘","productId":1005,"typeId":201,"st":20101,"si":2,"addr":2,"channel":1,"brand":1}]""")
        val list = sceneList()
        addVideoScene(list, "晚安") { task ->
            click(task, R.id.taskDevice)
            forResult(task) { devs ->
                click(devs, R.id.navIcon)
                forResult(devs) { check -> click(check, R.id.pickAll); click(check, R.id.navRight) }
                // As in the other tests, the picked list shows the devices in the reverse of the
                // upload order.
                assertEquals(listOf("窗帘", "吊灯"), rowTexts(devs, R.id.slideRecycler, R.id.deviceName))
                rows(devs, R.id.slideRecycler)[1].performClick(); menuPick(1)       // the lamp: 关
                rows(devs, R.id.slideRecycler)[0].performClick()                    // the curtain, in PanelSceneConfigActivity
                // selectOpera opens the curtain's menu, and its first entry is the command saved
                // for st 20101.
                forResult(devs) { cfg -> click(cfg, R.id.selectOpera); menuPick(0); click(cfg, R.id.navRight) }
                // The 4-second delay is set on the curtain's row and is saved with its command.
                click(rows(devs, R.id.slideRecycler)[0], R.id.taskDelay); delay(4)
                click(devs, R.id.navRight)
            }
            assertEquals("2个", task.findViewById<TextView>(R.id.deviceCount).text.toString())
        }
        val smart = result("scene/smart-scene-all", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject
        val cmds = JsonParser.parseString(smart.get("taskCmd").asString).asJsonArray.map { it.asJsonObject }
        // Commands are saved in list order: the curtain first, then the lamp.
        assertEquals(listOf(20101, 10101), cmds.map { it.get("st").asInt })
        assertEquals(4, cmds[0].get("delay").asInt)
        assertEquals(listOf(11, 1), cmds[0].getAsJsonArray("cmd").map { it.asInt })
        // The lamp's second menu entry is saved with cmd [11, 2].
        assertEquals(listOf(11, 2), cmds[1].getAsJsonArray("cmd").map { it.asInt })
    }

    /**
     * Position 3 of the hub menu leads to the automations. The condition device is picked there
     * through the floor grid, and the condition screen's label is checked.
     */
    @Test
    fun selectDevicePicksTheDeviceOfAnAutomationCondition() {
        val (hid, rooms) = home()
        result("home/upload/devices", """[{"homeId":$hid,"roomId":${rooms[1]},"deviceName":"床头灯","productId":1001,"typeId":101,"st":10101,"si":1,"addr":1,"channel":1,"brand":1}]""")
        val hub = hub()
        // Position 3 of the hub menu opens the automation list.
        hub.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, 3, 3)
        val autos = Screens.next(hub)
        click(autos, R.id.navIcon)
        val add = Screens.next(autos)
        click(add, R.id.addCondition); menuPick(0)
        // The condition screen is launched by hand from the add screen's request; its own result
        // is never passed back.
        val cond = Screens.launch(parceled(shadowOf(add).nextStartedActivityForResult.intent))
        forResult(cond) { pick ->
            val floor = rows(pick, R.id.deviceList)[0]
            val grid = floor.findViewById<AdapterView<*>>(R.id.deviceList)
            assertEquals(1, grid.adapter.count)
            grid.performItemClick(null, 0, 0)
        }
        // The label joins the device name and its room with a line break.
        assertEquals("床头灯\n卧室", cond.findViewById<TextView>(R.id.deviceName).text.toString())
    }

    /**
     * Opens a security entry's task and picks a device from the room grid of the add screen.
     */
    @Test
    fun sceneDeviceAddPicksDevicesByRoomForASecurityTask() {
        val (hid, rooms) = home()
        result("home/upload/devices", """[{"homeId":$hid,"roomId":${rooms[0]},"deviceName":"吊灯","productId":1001,"typeId":101,"st":10101,"si":1,"addr":1,"channel":1,"brand":1}]""")
        result("home/add-security", """{"homeId":$hid,"roomId":${rooms[0]},"modelName":"门磁","address":5,"channel":1}""")
        val hub = hub()
        // Position 7 of the hub menu opens the security list.
        hub.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, 7, 7)
        val secs = Screens.next(hub)
        assertTrue(Screens.waitUntil { rows(secs, R.id.slideRecycler).isNotEmpty() })
        rows(secs, R.id.slideRecycler)[0].performClick()
        val info = Screens.next(secs)
        // A fixed wait: the condition never holds, so it runs for its full time and the result is
        // ignored.
        Screens.waitUntil(1500) { false }
        click(info, R.id.setTask)
        // The task screen is launched by hand from the info screen's request, as for the
        // automation condition.
        val task = Screens.launch(parceled(shadowOf(info).nextStartedActivityForResult.intent))
        click(task, R.id.navIcon)
        forResult(task) { add ->
            val floor = rows(add, R.id.deviceList).single()
            // The one floor row is labelled with the floor and the room joined by a dot.
            assertEquals("一楼·客厅", floor.findViewById<TextView>(R.id.floor).text.toString())
            val grid = floor.findViewById<AdapterView<*>>(R.id.deviceList)
            // Clicks the cell view from the adapter, since this grid picks on a view click and not
            // on an item click.
            grid.adapter.getView(0, null, grid).performClick()
            click(add, R.id.navRight)
        }
        // The picked device is listed on the task screen after the add screen returns.
        assertEquals(listOf("吊灯"), rowTexts(task, R.id.slideRecycler, R.id.deviceName))
    }
}
