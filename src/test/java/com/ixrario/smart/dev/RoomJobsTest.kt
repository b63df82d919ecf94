/*
 * Exercises floors, rooms, room details, device room selection and area picking through their
 * screens, checking the local database through the room DAO and the server through `Screens.api`.
 * Before each test, all local tables are emptied and a new mobile is logged in; its token is used
 * for every direct call. `hub` creates a home with floors on the server and opens it, so the hub
 * downloads them locally. Tests then work on the room configuration screen, whose
 * `ActivityController` is kept, so `back` can pause and resume it to refresh it after a child
 * screen changed data. Results between screens are relayed by hand with `answer`.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.adapter.FloorRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.RoomRecyclerAdapter
import com.ixrario.smart.dev.ui.fragment.FloorPagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Floors and rooms through their screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Clears the session's cached entities on every access, so each read reflects rows the screens
     * changed since an earlier load.
     */
    private val rooms get() = DbManager.getDaoSession(app).roomEntityDao.also { DbManager.getDaoSession(app).clear() }
    private var n = 0
    /**
     * The "136" prefix keeps these mobiles apart from the ones made in the profile tests.
     */
    private fun fresh() = "136%08d".format(System.currentTimeMillis() % 10_000_000 * 10 + n++)
    private lateinit var token: String

    @Before
    fun login() {
        // Empties every local table, so counts such as `rooms.count()` only see this test's rows.
        DbManager.getDaoSession(app).allDaos.forEach { it.deleteAll() }
        token = Screens.captchaLogin(fresh())
    }

    private fun api(path: String, body: String) = Screens.api(path, body, token)
    /**
     * Sends type 0 with parentId 0 for a floor, and type 1 with the parent's `roomId` for a room;
     * e.g. a room under a floor whose roomId is 12 sends "type":1,"parentId":12.
     */
    private fun addRoom(hid: Long, name: String, parent: JsonObject? = null): JsonObject =
        api("home/add-room", """{"homeId":$hid,"name":"$name","type":${if (parent == null) 0 else 1},"parentId":${parent?.get("roomId") ?: 0}}""").getAsJsonObject("result")

    /**
     * Asserts that `performClick` returned true, i.e. a click listener was attached to the view.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    private fun clickDialog(id: Int) = assertTrue(Screens.dialog()!!.findViewById<View>(id).performClick())
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Runs pending main-looper work first, so a toast posted by the click is visible.
     */
    private fun toast(): String? { Screens.idle(); return ShadowToast.getTextOfLatestToast()?.toString() }
    /**
     * `single` fails when no row or several rows carry the name, including rows flagged as
     * deleted.
     */
    private fun local(name: String) = rooms.loadAll().single { it.name == name }

    /** Opens what [from] started, keeping its controller so that it can be resumed later. */
    private fun open(from: Activity): ActivityController<out Activity> {
        // Takes the intent the screen started and builds that class through create, start and
        // resume with it.
        val intent = shadowOf(from).nextStartedActivity!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { Screens.idle() }
    }
    /**
     * Pausing and resuming re-runs the screen's resume work, which refreshes its lists after a
     * child screen changed the database.
     */
    private fun back(c: ActivityController<out Activity>) { c.pause().resume(); Screens.idle() }

    /** Answers the activity [a] last started for a result with what [from] set. */
    private fun answer(a: Activity, from: Activity) {
        val req = shadowOf(a).nextStartedActivityForResult
        // Relays whatever code and intent the child set, unlike a fixed OK reply, so a cancelled
        // child passes on its cancellation.
        shadowOf(a).receiveResult(req.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** Edits a name through InputEditActivity, started by [a]. */
    private fun rename(a: Activity, to: String) {
        val edit = Screens.next(a)
        type(edit, R.id.inputEdit, to)
        click(edit, R.id.navRight)
        answer(a, edit)
    }

    /** Picks the icon at [pos] in IconsActivity, started by [a]. */
    private fun pickIcon(a: Activity, pos: Int) {
        val icons = Screens.next(a)
        val grid = icons.findViewById<AdapterView<*>>(R.id.iconList)
        // The icon grid fills after the click, so the test waits until `pos` exists.
        assertTrue(Screens.waitUntil { grid.adapter.count > pos })
        grid.performItemClick(null, pos, 0)
        answer(a, icons)
    }

    /** A home whose cloud copy has [floors]; the hub downloads them; returns the home id and the hub. */
    private fun hub(no: String, vararg floors: String): Pair<Long, Activity> {
        val hid = api("home/create", """{"name":"$no","deviceSn":"SN-$no"}""").getAsJsonObject("result").get("homeId").asLong
        floors.forEach { addRoom(hid, it) }
        val list = Screens.launch(Intent(app, HomeListActivity::class.java))
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // A new account owns only this home, so exactly one row is expected.
        assertTrue(Screens.waitUntil { rv.childCount == 1 })
        rv.getChildAt(0).performClick()
        val hub = Screens.next(list)
        // The hub is considered ready once the local room count equals the number of floors
        // created on the server.
        assertTrue(Screens.waitUntil { rooms.count() == floors.size.toLong() })
        return hid to hub
    }

    private fun roomConfig(hub: Activity): ActivityController<out Activity> {
        // The first menu entry opens room configuration, kept as a controller for `back`.
        hub.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, 0, 0)
        return open(hub)
    }

    /** The room grid on the floor page of [node]. */
    private fun floorGrid(a: Activity, node: Long) = (a as FragmentActivity).supportFragmentManager.fragments
        .filterIsInstance<FloorPagerFragment>().single { it.arguments!!.getLong("node") == node }.requireView().findViewById<RecyclerView>(R.id.roomList)
    /**
     * Reads only laid-out children, so off-screen rows of a long grid would be missed.
     */
    private fun gridNames(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.roomName).text.toString() }

    @Test
    fun floorsArePickedAddedRenamedReorderedAndDeleted() {
        val (hid, hub) = hub("F1")
        val config = roomConfig(hub)
        // With no floors stored, the configuration screen starts the floor picker at once.
        val pick = open(config.get()).get()   // no rooms yet: the floor picker opens by itself
        assertEquals("PickFloorActivity", pick.javaClass.simpleName)
        click(pick, R.id.navRight)
        assertEquals("请选择楼层", toast())
        val grid = pick.findViewById<AdapterView<*>>(R.id.pickList)
        grid.getChildAt(2).performClick()   // 二楼
        grid.getChildAt(0).performClick()   // 一楼
        click(pick, R.id.navRight)
        assertTrue(pick.isFinishing)
        // Sorted by node, 一楼 comes first although it was clicked second.
        assertEquals(listOf("一楼", "二楼"), rooms.loadAll().sortedBy { it.node }.map { it.name })
        // Refreshes the configuration screen, so its tabs show the floors just saved.
        back(config)
        val tabs = config.get().findViewById<TabLayout>(R.id.floorIndicator)
        assertEquals(listOf("一楼", "二楼"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        click(config.get(), R.id.navIcon)   // floors exist: add another
        val add = open(config.get()).get()
        click(add, R.id.addFloor)
        assertEquals("请输入楼层", toast())
        type(add, R.id.floorName, "三楼")
        click(add, R.id.addFloor)
        val list = add.findViewById<RecyclerView>(R.id.floorList)
        fun shown() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.floorName).text.toString() }
        assertTrue(Screens.waitUntil { shown() == listOf("一楼", "二楼", "三楼") })
        list.getChildAt(2).findViewById<View>(R.id.editName).performClick()
        rename(add, "顶楼")
        assertTrue(Screens.waitUntil { shown() == listOf("一楼", "二楼", "顶楼") })
        // Renaming keeps flag 0, while deleting below sets -1.
        assertEquals(0, local("顶楼").flag)
        // Drag 一楼 below 二楼: the order is saved as sortIndex.
        val adapter = list.adapter as FloorRecyclerAdapter
        // Moves the row from position 0 to 1, then ends the drag; the clear call is where the new
        // order is written.
        adapter.onItemMove(null, 0, 1)
        adapter.onItemClear(null)
        assertTrue(Screens.waitUntil { rooms.loadAll().filter { it.type == 0 }.sortedBy { it.sortIndex }.map { it.name } == listOf("二楼", "一楼", "顶楼") })
        // A floor holding rooms stays; an empty one is flagged deleted after the question.
        rooms.insert(RoomEntity(null, null, hid, 99, local("一楼").node, "书房", null, 1, "一楼", 0, false, 0))
        Screens.idle()
        // Found by text, because the drag has moved 一楼 away from position 0.
        val one = (0 until list.childCount).first { list.getChildAt(it).findViewById<TextView>(R.id.floorName).text == "一楼" }
        list.getChildAt(one).findViewById<View>(R.id.listDelete).performClick()
        assertEquals("请先删除楼层下房间", toast())
        // Row 2 is 顶楼; after the confirmation it leaves the list but stays in the database with
        // flag -1.
        list.getChildAt(2).findViewById<View>(R.id.listDelete).performClick()
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { shown().size == 2 })
        assertEquals(-1, local("顶楼").flag)
    }

    @Test
    fun roomsAreAddedSetMovedDeletedAndUploadedOnLeaving() {
        val (hid, hub) = hub("R1", "一楼", "二楼")
        val config = roomConfig(hub)
        val a = config.get()
        val one = local("一楼").node!!
        val two = local("二楼").node!!
        // Tab 1 is 二楼, so the rooms added next belong to it.
        a.findViewById<TabLayout>(R.id.floorIndicator).getTabAt(1)!!.select()
        Screens.idle()
        click(a, R.id.addItem)
        pickIcon(a, 0)
        click(a, R.id.addItem)
        pickIcon(a, 1)
        // Icons 0 and 1 create rooms named 客厅 and 卧室, in that order.
        assertTrue(Screens.waitUntil { gridNames(floorGrid(a, two)) == listOf("客厅", "卧室") })
        assertEquals(two, local("客厅").parentNode)
        // Drag 客厅 after 卧室.
        val grid = floorGrid(a, two)
        (grid.adapter as RoomRecyclerAdapter).apply { onItemMove(null, 0, 1); onItemClear(null) }
        // After the drag, 卧室 holds sortIndex 0 and 客厅 holds sortIndex 1.
        assertTrue(Screens.waitUntil { local("客厅").sortIndex == 1 && local("卧室").sortIndex == 0 })

        // 客厅's own screen: rename, icon, move to 一楼.
        grid.getChildAt(1).performClick()
        val set = Screens.next(a)
        assertEquals(listOf("客厅", "二楼"), listOf(text(set, R.id.roomName), text(set, R.id.roomFloor)))
        click(set, R.id.updateName)
        rename(set, "大客厅")
        click(set, R.id.roomIcon)
        pickIcon(set, 1)
        // Picking icon 1 stores that icon's URL on the room as well as renaming it.
        assertEquals("http://files.example:9101/icons/room/bedroom.png", local("大客厅").imageIcon)
        click(set, R.id.updateFloor)
        val menu = Screens.dialog()!!.findViewById<AdapterView<*>>(R.id.menuList)
        // The floor menu lists every floor by name, in floor order.
        assertEquals(listOf("一楼", "二楼"), (0 until menu.adapter.count).map { (menu.adapter.getView(it, null, menu) as TextView).text.toString() })
        menu.performItemClick(null, 0, 0)
        assertEquals("一楼", text(set, R.id.roomFloor))
        assertEquals(one to "一楼", local("大客厅").let { it.parentNode to it.parentName })
        // 卧室 is deleted from its screen.
        back(config)
        floorGrid(a, two).getChildAt(0).performClick()
        val set2 = Screens.next(a)
        click(set2, R.id.roomDelete)
        clickDialog(R.id.confirmSure)
        assertTrue(set2.isFinishing)
        // Deleting marks the row -1 instead of removing it, so `local` still finds it.
        assertEquals(-1, local("卧室").flag)
        back(config)
        assertTrue(gridNames(floorGrid(a, two)).isEmpty())
        a.findViewById<TabLayout>(R.id.floorIndicator).getTabAt(0)!!.select()
        Screens.idle()
        assertEquals(listOf("大客厅"), gridNames(floorGrid(a, one)))

        // Leaving with changes not uploaded asks; yes uploads, then the cloud's list is kept locally.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // A local change that has not been uploaded makes the back key ask first; its text is the
        // first text the screen shows.
        assertEquals("是否上传房间信息？", Screens.texts(a).first())
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { a.isFinishing })
        // The room-list body is the bare home id.
        val cloud = api("home/room-list", "$hid").getAsJsonArray("result").map { it.asJsonObject }
        assertEquals(setOf("一楼", "二楼", "大客厅"), cloud.map { it.get("name").asString }.toSet())
        assertEquals(one, cloud.single { it.get("name").asString == "大客厅" }.get("parentNode").asLong)
        // After the upload, every local row has a server id and flag 0, and the deleted 卧室 is
        // gone, leaving 3 rows.
        assertTrue(rooms.loadAll().all { it.roomId != null && it.flag == 0 })
        assertEquals(3, rooms.count())
    }

    /** A home with 一楼 holding 客厅 and 卧室 in the cloud, downloaded by the hub. */
    private fun homeWithRooms(no: String): Pair<Long, Activity> {
        val (hid, hub) = hub(no, "一楼")
        val floor = api("home/room-list", "$hid").getAsJsonArray("result")[0].asJsonObject
        // The rooms reach the server only after the hub downloaded the floor, so the hub must
        // fetch again.
        addRoom(hid, "客厅", floor)
        addRoom(hid, "卧室", floor)
        // The first entry of that list, once confirmed, brings the new rooms into the database,
        // giving 1 floor plus 2 rooms.
        hub.findViewById<AdapterView<*>>(R.id.uploadList).performItemClick(null, 0, 0)
        clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { rooms.count() == 3L })
        return hid to hub
    }

    @Test
    fun aRoomsScreenShowsItsScenesDevicesAndAutomationsAndItsGearOpensTheRoom() {
        val (hid, _) = homeWithRooms("S1")
        val room = local("客厅")
        api("home/add-device", """{"homeId":$hid,"roomId":${room.roomId},"productId":1001,"typeId":101,"deviceName":"吊灯","st":10100,"si":5}""")
        val scene = api("scene/scene-add", """{"homeId":$hid,"roomId":${room.roomId},"sceneName":"回家"}""")
        // The scene's result arrives as a JSON string, so it is parsed again to read `sceneId`.
        val sceneId = com.google.gson.JsonParser.parseString(scene.get("result").asString).asJsonObject.get("sceneId").asLong
        // A scene in the other room, which must not appear in 客厅's list.
        api("scene/scene-add", """{"homeId":$hid,"roomId":${local("卧室").roomId},"sceneName":"睡眠"}""")
        val ui = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.RoomActivity")).putExtra("extra", RoomBean(room)))
        assertEquals("客厅", text(ui, R.id.navTitle))
        val tabs = ui.findViewById<TabLayout>(R.id.roomIndicator)
        assertEquals(listOf("场景", "设备", "联动"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val scenes = ui.findViewById<AdapterView<*>>(R.id.sceneList)
        assertTrue(Screens.waitUntil { scenes.childCount == 1 })
        assertEquals("回家", scenes.getChildAt(0).findViewById<TextView>(R.id.sceneName).text.toString())
        scenes.getChildAt(0).findViewById<View>(R.id.sceneMenu).performClick()
        val opened = shadowOf(ui).nextStartedActivity
        // The scene's menu opens `SceneSetActivity` carrying the scene id under "extra".
        assertEquals("SceneSetActivity" to sceneId, opened.component!!.shortClassName.substringAfterLast('.') to opened.getLongExtra("extra", 0))
        val devices = ui.findViewById<AdapterView<*>>(R.id.deviceList)
        assertTrue(Screens.waitUntil { devices.adapter.count == 1 })
        tabs.getTabAt(2)!!.select()
        Screens.idle()
        // The third tab has no automations, so it shows the empty-list text.
        assertTrue(Screens.waitUntil { "暂无数据" in Screens.texts(ui) })
        click(ui, R.id.navIcon)
        val set = Screens.next(ui)
        assertEquals("RoomSetActivity" to "客厅", set.javaClass.simpleName to text(set, R.id.roomName))
    }

    @Test
    fun deviceAddReadsTheRoomPickedInSelectRoom() {
        val (_, _) = homeWithRooms("P1")
        val room = local("客厅")
        val ui = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.RoomActivity")).putExtra("extra", RoomBean(room)))
        ui.findViewById<TabLayout>(R.id.roomIndicator).getTabAt(1)!!.select()
        Screens.idle()
        click(ui, R.id.addDevice)
        val add = Screens.next(ui)
        // The add-device screen starts with the room it was opened from.
        assertEquals("客厅", text(add, R.id.deviceRoom))
        click(add, R.id.updateRoom)
        val select = Screens.next(add)
        val floors = select.findViewById<AdapterView<*>>(R.id.roomList)
        assertTrue(Screens.waitUntil { floors.childCount == 1 })
        assertEquals("一楼", floors.getChildAt(0).findViewById<TextView>(R.id.floor).text.toString())
        val inner = floors.getChildAt(0).findViewById<AdapterView<*>>(R.id.roomList)
        // Finds 卧室 by its entity, not by position, since the order within the floor is not
        // asserted.
        val at = (0 until inner.adapter.count).first { (inner.adapter.getItem(it) as RoomEntity).name == "卧室" }
        inner.performItemClick(null, at, 0)
        assertTrue(select.isFinishing)
        // Relays the selection screen's result, so the add screen relabels its room.
        answer(add, select)
        assertEquals("卧室", text(add, R.id.deviceRoom))
    }

    @Test
    fun areasArePickedProvinceCityDistrict() {
        val ui = Screens.launch(Intent(app, Class.forName("com.ixrario.smart.dev.ui.PickAreaActivity")))
        val provinces = ui.findViewById<AdapterView<*>>(R.id.provinces)
        val cities = ui.findViewById<AdapterView<*>>(R.id.cities)
        val areas = ui.findViewById<AdapterView<*>>(R.id.areas)
        assertTrue(Screens.waitUntil { provinces.adapter.count == 3 })
        provinces.performItemClick(null, 0, 0)
        // The district list stays hidden until a city is chosen.
        assertEquals(View.GONE, areas.visibility)
        assertTrue(cities.adapter.count > 1)
        cities.performItemClick(null, 0, 0)
        Screens.idle()
        assertEquals(View.VISIBLE, areas.visibility)
        assertEquals(listOf("越秀区", "天河区"), (0 until areas.childCount).map { areas.getChildAt(it).findViewById<TextView>(R.id.nodeName).text.toString() })
    }

    @Test
    fun aRefusedRoomUploadKeepsTheScreenAndStillAsksOnLeaving() {
        val (hid, hub) = hub("U1", "一楼")
        val config = roomConfig(hub)
        val a = config.get()
        click(a, R.id.addItem)
        pickIcon(a, 0)
        // Deleting the home on the server makes the next upload fail.
        api("home/delete", "$hid")   // the home is gone from the cloud meanwhile
        click(a, R.id.navRight)
        // Waits until no dialog is showing, so the upload attempt is over before the screen is
        // checked.
        assertTrue(Screens.waitUntil { Screens.dialog()?.isShowing != true })
        assertTrue(!a.isFinishing)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("是否上传房间信息？", Screens.texts(a).first())
        // Cancelling leaves without uploading; the floor and the new room remain as 2 local rows.
        clickDialog(R.id.confirmCancel)
        assertTrue(a.isFinishing)
        assertEquals(2, rooms.count())
    }
}

