/*
 * Gives the device-screen tests a shared setup and drives the device list, product catalogue,
 * bus-device adding and device settings. Home10 is a singleton holding the current test's token,
 * home id, hub serial and room ids. hub() fills these fields by logging in, creating a home with
 * one floor and two rooms, and uploading devices, then stores home_info and opens
 * HomeInfoActivity. Later helpers read that state: api() sends the token, and local() and cloud()
 * filter by the home id. Tests call hub() first and usually catalogue() next, so product pickers
 * have data, and the @After forget() clears the login and the home.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.ProductEntity
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.service.InitDataService
import com.ixrario.smart.dev.ui.HomeInfoActivity
import com.ixrario.smart.dev.ui.SelectModelActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The device tests' helpers: a home on the cloud stand-in, its hub, and the taps the screens take. */
object Home10 {
    /** In SelectRoomActivity, room [i] of the first floor. */
    fun selectRoom(s: Activity, i: Int) {
        val floors = s.findViewById<ListView>(R.id.roomList)
        // Row 0 of the floor list holds a nested list with the same id. getView builds that row
        // anew and the click goes to its inner list, so only first-floor rooms can be reached.
        floors.adapter.getView(0, null, floors).findViewById<AdapterView<*>>(R.id.roomList).performItemClick(null, i, 0)
    }

    val app get() = RuntimeEnvironment.getApplication()
    val dao: DeviceEntityDao get() = DbManager.getDaoSession(app).deviceEntityDao
    /**
     * Empty until hub() logs in; every api() call sends whatever is stored here.
     */
    var token = ""
    var home = 0L
    var sn = ""
    /**
     * Filled by hub() in creation order: index 0 is 客厅 and index 1 is 卧室.
     */
    val rooms = ArrayList<Long>()
    /**
     * Shared by the phone numbers and the device si values. It only grows while the object lives,
     * so repeated calls get new numbers.
     */
    private var n = 0

    fun api(path: String, body: String) = Screens.api(path, body, token)

    /** Logs out and forgets the home, so that the next test starts as a fresh install would. */
    fun forget() = listOf("user_token", "home_info").forEach { SPUtils.getInstance().removeKey(it) }

    /** A fresh account and home with rooms 客厅 and 卧室 and the given cloud devices; opens its hub. */
    fun hub(vararg devices: String): Activity {
        // Builds an eight-digit suffix from the clock and the counter; for example, millis ending
        // 1234567 with n 3 gives 12345673, so the phone number is "13712345673".
        token = Screens.captchaLogin("137%08d".format(System.currentTimeMillis() % 10_000_000 * 10 + n++))
        sn = "SN" + System.nanoTime()
        home = api("home/create", """{"name":"测试之家","deviceSn":"$sn"}""").getAsJsonObject("result").get("homeId").asLong
        rooms.clear()
        // The floor is type 0. Rooms are type 1 and point at it through parentId.
        val floor = api("home/add-room", """{"homeId":$home,"name":"一楼","type":0}""").getAsJsonObject("result").get("roomId").asLong
        for (r in listOf("客厅", "卧室"))
            rooms += api("home/add-room", """{"homeId":$home,"name":"$r","type":1,"parentId":$floor}""").getAsJsonObject("result").get("roomId").asLong
        if (devices.isNotEmpty()) api("home/upload/devices", devices.joinToString(",", "[", "]") {
            // Fills the placeholders of dev(): HOME becomes the home id, R-1 becomes room 0 (no
            // room, as 走廊灯 shows under noAssign), and R0 and R1 become the two room ids.
            it.replace("HOME", "$home").replace("R-1", "0").replace("R0", "${rooms[0]}").replace("R1", "${rooms[1]}") })
        // Stored before the hub is launched, together with the new serial.
        SPUtils.getInstance().setString("home_info", Gson().toJson(HomeBean(home, "测试之家", sn, "", "", "", 0.0, 0.0)))
        val hub = Screens.launch(Intent(app, HomeInfoActivity::class.java))
        // check throws IllegalStateException if the home's rooms never reach the local room table.
        check(Screens.waitUntil { DbManager.getDaoSession(app).roomEntityDao.loadAll().any { it.homeId == home } })
        return hub
    }

    fun dev(name: String, room: Int, addr: Int, extra: String = "") =
        """{"homeId":HOME,"roomId":R$room,"productId":1001,"typeId":101,"st":10100,"deviceName":"$name","si":${++n},"brand":1,"addr":$addr,"channel":1$extra}"""

    /** Opens grid [pos] of the hub's menu (1 devices, 5 gateways, 6 other devices) or bottom list. */
    fun open(hub: Activity, pos: Int, bottom: Boolean = false): Activity {
        // bottom chooses the upload list instead of the menu grid; the item click starts the
        // screen that Screens.next returns.
        val grid = hub.findViewById<AdapterView<*>>(if (bottom) R.id.uploadList else R.id.menuList)
        grid.performItemClick(null, pos, 0)
        return Screens.next(hub)
    }

    /** Runs [action] and waits for the screen's toast of the cloud's answer, so that no answer outlives the test. */
    fun answered(action: () -> Unit) {
        val n = ShadowToast.shownToastCount()
        action()
        // Compares toast counts, so an earlier toast with the same text cannot satisfy the wait.
        check(Screens.waitUntil { ShadowToast.shownToastCount() > n })
    }

    /** A finger's tap: pressed while it clicks. */
    fun tap(v: View) { v.isPressed = true; v.performClick(); v.isPressed = false; Screens.idle() }
    /**
     * Returns performClick's result, then lets queued work run.
     */
    fun click(v: View, id: Int) = v.findViewById<View>(id).performClick().also { Screens.idle() }
    fun click(a: Activity, id: Int) = click(a.window.decorView, id)
    fun clickDialog(id: Int) = Screens.dialog()!!.findViewById<View>(id).performClick().also { Screens.idle() }
    fun type(v: View, id: Int, s: String) = v.findViewById<EditText>(id).setText(s)
    fun type(a: Activity, id: Int, s: String) = type(a.window.decorView, id, s)
    /**
     * Finds the fragment by the prefix of its class name: 0 gives AddSingle, any other value gives
     * AddMulti. requireView throws if that fragment has no view yet.
     */
    fun tab(a: Activity, i: Int): View = (a as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
        .first { it.javaClass.simpleName.startsWith(if (i == 0) "AddSingle" else "AddMulti") }.requireView()
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Types two digits of [v] into the open HexInputDialog (NumberInputDialog: base 10) and confirms. */
    fun hex(v: Int, base: Int = 16) {
        val keys = Screens.dialog()!!.findViewById<AdapterView<*>>(R.id.keyList)
        // Key positions equal digit values. For example, v 0x3A in base 16 presses 3 and then 10,
        // and v 21 in base 10 presses 2 and then 1; only values below base² fit.
        keys.performItemClick(null, v / base, 0)
        keys.performItemClick(null, v % base, 0)
        clickDialog(R.id.confirmSure)
    }

    /** Runs the screen [host] started for a result, lets [act] pick there, and hands the result back. */
    fun pick(host: Activity, act: (Activity) -> Unit) {
        val req = shadowOf(host).nextStartedActivityForResult
        val screen = Screens.launch(req.intent)
        act(screen)
        // Hands back the screen's own result code, so a screen that refuses leaves the host
        // unchanged.
        shadowOf(host).receiveResult(req.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Screens.idle()
    }

    /** In SelectProductActivity, the product [model] (root type [group]). */
    fun product(s: Activity, group: Int, model: String) {
        // Ticks the group's button on a freshly built row view, then idles so the product list can
        // follow.
        s.findViewById<ListView>(R.id.groupList).let { it.adapter.getView(group, null, it).findViewById<CompoundButton>(R.id.groupName).isChecked = true }
        Screens.idle()
        val list = s.findViewById<ListView>(R.id.productList)
        for (i in 0 until list.adapter.count) {
            val grid = list.adapter.getView(i, null, list).findViewById<AdapterView<*>>(R.id.productList)
            // Each product row holds its own grid; a row whose grid has no adapter counts as
            // empty.
            val p = (0 until (grid.adapter?.count ?: 0)).firstOrNull { (grid.adapter.getItem(it) as ProductEntity).productModel == model }
            if (p != null) { grid.performItemClick(null, p, 0); return }
        }
        // Throws when no row of the chosen group offers the model.
        error("no product $model")
    }

    /** In DeviceIconsActivity, the first icon of the first page. */
    fun icon(s: Activity) {
        val grid = s.findViewById<AdapterView<*>>(R.id.iconList)
        // Icons load asynchronously, so the first item is only clicked once the adapter has one.
        check(Screens.waitUntil { (grid.adapter?.count ?: 0) > 0 })
        grid.performItemClick(null, 0, 0)
    }

    /** In the room column of a list screen, room [i] of the first floor. */
    fun room(a: Activity, i: Int) {
        val floors = a.findViewById<ListView>(R.id.roomList)
        val inner = floors.adapter.getView(0, null, floors).findViewById<ListView>(R.id.roomList)
        // Builds the inner row and ticks its room button directly, as room i of floor 0.
        inner.adapter.getView(i, null, inner).findViewById<CompoundButton>(R.id.roomName).isChecked = true
        Screens.idle()
    }

    /** In a MenuListDialog, item [i]. */
    fun menu(i: Int) = Screens.dialog()!!.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, i, 0).also { Screens.idle() }

    /** Turns a wheel of the open dialog to item [i], as a drag that ends there. */
    fun wheel(id: Int, i: Int) {
        val w = Screens.dialog()!!.findViewById<com.bigkoo.pickerview.lib.WheelView>(id)
        w.currentItem = i
        // Sets the item first, then sends a down and an up at (0,0), so the wheel's end-of-touch
        // handling runs as after a drag; idle lets its listeners report.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) w.onTouchEvent(MotionEvent.obtain(0, 0, a, 0f, 0f, 0))
        Screens.idle()
    }

    /** In ProductTypeDialog, group [g] (0 全部, then the root types) and its type [t] (0 全部). */
    fun clickType(g: Int, t: Int) { wheel(R.id.groups, g); wheel(R.id.types, t); clickDialog(R.id.confirmSure) }

    /** The splash's catalogue download, run as the system would run the started service. */
    fun catalogue() {
        // The value is dropped; only the getter's effect is used.
        Screens.cloudLog
        // handleIntent runs the service's work on the test thread, as the started service would.
        Robolectric.buildIntentService(InitDataService::class.java, Intent(app, InitDataService::class.java)).create().handleIntent()
        // Eleven is the product count the catalogue is expected to leave in the table.
        check(Screens.waitUntil { DbManager.getDaoSession(app).productEntityDao.count() == 11L })
    }

    /** The bound rows of a RecyclerView, laid out as on a tall screen. */
    fun rows(rv: RecyclerView): List<View> {
        // At 20000 px tall every row gets laid out, so each adapter position has a view holder;
        // the !! fails otherwise.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun names(rv: RecyclerView) = rows(rv).map { text(it, R.id.deviceName) }
    fun row(rv: RecyclerView, name: String) = rows(rv).first { text(it, R.id.deviceName) == name }
    /**
     * May return several entries, e.g. a device and its pasted copy.
     */
    fun local(name: String): List<DeviceEntity> = dao.loadAll().filter { it.homeId == home && it.name == name }
    fun cloud(): List<com.google.gson.JsonObject> = api("home/device-list", "$home").getAsJsonArray("result").map { it.asJsonObject }
}

/** The product catalogue, the device list, adding bus devices, device settings. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val h = Home10

    @org.junit.After
    fun forget() = h.forget()

    @Test
    fun catalogueReplacesTheLocalTablesAndFeedsThePickers() {
        Screens.cloudLog
        val products = DbManager.getDaoSession(h.app).productEntityDao
        // Puts in a product the catalogue does not have, so the test can see the table replaced,
        // not merged.
        products.insert(ProductEntity().apply { productId = 9L; typeId = 1L; productModel = "OLD" })
        val splash = Screens.launch(h.app.packageManager.getLaunchIntentForPackage(h.app.packageName)!!)
        // The splash only records the service start; the next line runs it by hand.
        val service = shadowOf(splash).nextStartedService
        assertEquals(InitDataService::class.java.name, service.component!!.className)
        Robolectric.buildIntentService(InitDataService::class.java, service).create().handleIntent()
        assertTrue(Screens.waitUntil { products.loadAll().size == 11 })
        assertTrue(products.loadAll().none { it.productModel == "OLD" })
        // Keeps only these four type ids before comparing, so other types may also be present.
        assertEquals(setOf(1L, 101L, 2L, 201L), DbManager.getDaoSession(h.app).productTypeEntityDao.loadAll().map { it.typeId }.filter { it in setOf(1L, 101L, 2L, 201L) }.toSet())

        // Brands and models of a device class (st / 100) through SelectModelActivity.
        Screens.captchaLogin("13700000001")
        val model = Screens.launch(Intent(h.app, SelectModelActivity::class.java).putExtra("ST", 30100))
        val list = model.findViewById<ListView>(R.id.gtBrandList)
        assertTrue(Screens.waitUntil { list.adapter.count == 2 })
        val grid = list.adapter.getView(0, null, list).findViewById<AdapterView<*>>(R.id.productList)
        // Picks the second product of the first brand; the result parcel, written out with Gson,
        // must contain "102".
        grid.performItemClick(null, 1, 0)
        val res = shadowOf(model).resultIntent.getParcelableExtra<android.os.Parcelable>("RES")!!
        assertEquals(Activity.RESULT_OK, shadowOf(model).resultCode)
        assertTrue(Gson().toJson(res), Gson().toJson(res).contains("102"))
    }

    @Test
    fun deviceListFiltersEditsHidesPowersAndOpens() {
        // Five devices: one in each room, one in no room, one hidden in 客厅, and a curtain whose
        // extra fields give it another product and type.
        val hub = h.hub(h.dev("客厅灯", 0, 1), h.dev("卧室灯", 1, 2), h.dev("走廊灯", -1, 3), h.dev("藏灯", 0, 4, ""","hide":1"""),
            h.dev("窗帘", 0, 5, ""","productId":1005,"typeId":201,"st":20100"""))
        h.catalogue()
        val list = h.open(hub, 1)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        // The "all" view lists the hidden device too, so all five appear.
        assertTrue(Screens.waitUntil { h.names(rv).size == 5 })
        h.room(list, 1)
        assertEquals(listOf("卧室灯"), h.names(rv))
        h.click(list, R.id.noAssign)
        assertEquals(listOf("走廊灯"), h.names(rv))
        h.click(list, R.id.hidden)
        assertEquals(listOf("藏灯"), h.names(rv))
        h.click(list, R.id.all)
        // The product-type filter: 窗帘 (group 1), all of it.
        h.click(list, R.id.productFilter)
        // Wheel index 2, because index 0 of the groups is 全部.
        h.clickType(2, 0)
        assertEquals(listOf("窗帘"), h.names(rv))
        h.click(list, R.id.productFilter)
        h.clickType(0, 0)
        assertEquals(5, h.names(rv).size)

        // Hide and show.
        h.tap(h.row(rv, "客厅灯").findViewById(R.id.hideState))
        // Hiding is stored locally as hide 1.
        assertEquals(1, h.local("客厅灯")[0].hide)
        h.click(list, R.id.hidden)
        h.tap(h.row(rv, "客厅灯").findViewById(R.id.hideState))
        // In the hidden view, showing 客厅灯 again leaves only 藏灯.
        assertEquals(listOf("藏灯"), h.names(rv))
        h.click(list, R.id.all)

        // Power goes to the cloud for the host; the control screen and the settings open.
        h.row(rv, "卧室灯").findViewById<View>(R.id.deviceIcon).performClick()
        // The icon tap must send device/control through the host with this hub's serial and 卧室灯's
        // address 2.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host device/control") && it.contains(h.sn) && it.contains("\"address\":2") } })
        h.row(rv, "卧室灯").performClick()
        // nextStartedActivity consumes the start, so the menu tap below reads its own intent.
        assertEquals("LampActivity", shadowOf(list).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        h.row(rv, "卧室灯").findViewById<View>(R.id.deviceMenu).performClick()
        val set = shadowOf(list).nextStartedActivity
        // The settings screen gets the local row id as "extra".
        assertEquals(h.local("卧室灯")[0].id, set.getLongExtra("extra", 0))

        // Edit mode: copy two into 客厅, paste; delete marks flag -1.
        h.click(list, R.id.listEdit)
        h.row(rv, "卧室灯").performClick(); h.row(rv, "走廊灯").performClick()
        h.click(list, R.id.listCopy)
        h.room(list, 0)
        h.click(list, R.id.listPaste)
        assertEquals(listOf("卧室灯", "走廊灯").sorted(), h.names(rv).filter { it != "客厅灯" && it != "藏灯" && it != "窗帘" }.sorted())
        // The pasted copy sits in 客厅 and has an si different from the first entry's.
        assertTrue(h.local("走廊灯").any { it.roomId == h.rooms[0] && it.si != h.local("走廊灯")[0].si })
        h.click(list, R.id.all)
        h.row(rv, "客厅灯").performClick()
        h.click(list, R.id.listDel)
        h.clickDialog(R.id.confirmSure)
        // Deleting only sets flag to -1; the row stays in the table but leaves the list.
        assertEquals(-1, h.local("客厅灯")[0].flag)
        assertTrue("客厅灯" !in h.names(rv))

    }

    @Test
    fun addOneAndManyBusDevicesWithTheClashCheck() {
        // Takes address 0x12 on channel 2, so the first add below collides.
        val hub = h.hub(h.dev("已有", 0, 0x12, ""","channel":2"""))
        h.catalogue()
        val list = h.open(hub, 1)
        h.room(list, 1)
        h.click(list, R.id.navIcon)
        var add = Screens.next(list)
        var v = h.tab(add, 0)
        h.type(v, R.id.deviceName, "吊灯")
        h.click(v, R.id.updateModel); h.pick(add) { h.product(it, 0, "IX-L01") }
        h.click(v, R.id.deviceIcon); h.pick(add) { h.icon(it) }
        // The picked product fills in brand 01.
        assertEquals("01", h.text(v, R.id.brandId))
        // The room chosen in the list carries over into the add screen.
        assertEquals("卧室", h.text(v, R.id.deviceRoom))
        // 12/02 is taken by 已有: nothing is saved.
        h.click(v, R.id.updateAdr); h.hex(0x12)
        h.click(v, R.id.updateChannel); h.hex(0x02)
        h.click(v, R.id.confirm)
        assertEquals("地址12通道02已添加", h.toast())
        // On a clash the toast names the address and channel, and nothing is stored.
        assertTrue(h.local("吊灯").isEmpty())
        h.click(v, R.id.updateAdr); h.hex(0x3A)
        h.click(v, R.id.confirm)
        val d = h.local("吊灯").single()
        // st 10100 comes from product IX-L01; the channel stays 02 from before.
        assertEquals(listOf(0x3AL, 2L, 10100L, h.rooms[1]), listOf(d.addr.toLong(), d.channel.toLong(), d.st.toLong(), d.roomId))
        assertTrue(add.isFinishing)

        // Many: hex address and channel lists or ranges, all or nothing.
        h.click(list, R.id.navIcon)
        add = Screens.next(list)
        v = h.tab(add, 1)
        h.click(v, R.id.updateModel); h.pick(add) { h.product(it, 0, "IX-L01") }
        h.click(v, R.id.deviceIcon); h.pick(add) { h.icon(it) }
        h.type(v, R.id.deviceAdr, "39,3A"); h.type(v, R.id.deviceChannel, "02")
        h.click(v, R.id.confirm)
        // 3A is now taken by 吊灯, so the whole batch is refused with a toast naming it, 39
        // included.
        assertEquals("地址3A通道02已添加", h.toast())
        h.type(v, R.id.deviceAdr, "05-05")
        h.click(v, R.id.confirm)
        // A range whose two ends are equal is refused.
        assertEquals("地址范围错误", h.toast())
        val before = h.dao.count()
        h.type(v, R.id.deviceAdr, "40-42"); h.type(v, R.id.deviceChannel, "1,A")
        h.click(v, R.id.confirm)
        // Three addresses (40 to 42) times two channels (01 and 0A) give six devices.
        assertEquals(before + 6, h.dao.count())
        assertEquals(setOf("开关灯4001", "开关灯400A", "开关灯4101", "开关灯410A", "开关灯4201", "开关灯420A"),
            h.dao.loadAll().filter { it.homeId == h.home && it.name.startsWith("开关灯4") }.map { it.name }.toSet())
        assertTrue(add.isFinishing)
    }

    @Test
    fun addADeviceFromARoom() {
        // No devices, so the upload call is skipped.
        h.hub()
        h.catalogue()
        val room = DbManager.getDaoSession(h.app).roomEntityDao.loadAll().first { it.roomId == h.rooms[0] }
        val screen = Screens.launch(Intent(h.app, com.ixrario.smart.dev.ui.RoomActivity::class.java)
            .putExtra("extra", com.ixrario.smart.dev.api.response.RoomBean(room)))
        h.click(screen, R.id.addDevice)
        val add = Screens.next(screen)
        // The room passed in RoomBean fills in the room field.
        assertEquals("客厅", h.text(add.window.decorView, R.id.deviceRoom))
        h.type(add, R.id.deviceName, "筒灯")
        h.click(add, R.id.updateModel); h.pick(add) { h.product(it, 0, "IX-D02") }
        h.click(add, R.id.deviceIcon); h.pick(add) { h.icon(it) }
        h.click(add, R.id.updateBrand); h.hex(0)
        h.click(add, R.id.updateAdr); h.hex(0x21)
        h.click(add, R.id.updateChannel); h.hex(3)
        // Here the single screen saves from its top-right action.
        h.click(add, R.id.navRight)
        val d = h.local("筒灯").single()
        assertEquals(listOf(0x21L, 3L, 10200L, h.rooms[0], h.home), listOf(d.addr.toLong(), d.channel.toLong(), d.st.toLong(), d.roomId, d.homeId))
    }

    @Test
    fun deviceSettingsRenameModelAddressOtherConfigLocateAndDelete() {
        val hub = h.hub(h.dev("甲灯", 0, 1), h.dev("乙灯", 0, 2))
        h.catalogue()
        val list = h.open(hub, 1)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        assertTrue(Screens.waitUntil { h.names(rv).size == 2 })
        h.row(rv, "甲灯").findViewById<View>(R.id.deviceMenu).performClick()
        val set = Screens.next(list)
        h.click(set, R.id.updateName); h.pick(set) { h.type(it, R.id.inputEdit, "丙灯"); h.click(it, R.id.navRight) }
        assertEquals("丙灯", h.text(set.window.decorView, R.id.deviceName))
        // Item 1 of the first floor is 卧室, checked below as rooms[1].
        h.click(set, R.id.updateRoom); h.pick(set) { s ->
            val floors = s.findViewById<ListView>(R.id.roomList)
            floors.adapter.getView(0, null, floors).findViewById<AdapterView<*>>(R.id.roomList).performItemClick(null, 1, 0)
        }
        h.click(set, R.id.updateIcon); h.pick(set) { h.icon(it) }
        // The icon is stored as a path containing /icons/device/.
        h.local("丙灯").single().let { assertEquals(h.rooms[1], it.roomId); assertTrue(it.imageIcon, it.imageIcon.contains("/icons/device/")) }
        // 02/01/01 belongs to 乙灯: refused; 05 is free.
        h.click(set, R.id.updateAdr); h.hex(2)
        // Address 2 with the same brand and channel belongs to 乙灯, so the change is refused with
        // this toast.
        assertEquals("配置参数冲突", h.toast())
        h.click(set, R.id.updateAdr); h.hex(5)
        h.click(set, R.id.updateModel); h.pick(set) { h.product(it, 0, "IX-D02") }
        var d = h.local("丙灯").single()
        // Changing the model to IX-D02 sets st 10200 and productId 1002 and keeps address 5.
        assertEquals(listOf(5L, 10200L, 1002L), listOf(d.addr.toLong(), d.st.toLong(), d.productId))
        // A dimmer's speed options come from product/parameter-list.
        h.click(set, R.id.otherConfig)
        h.pick(set) { p ->
            assertTrue(Screens.waitUntil { h.click(p, R.id.updateSpeed); Screens.dialog() != null })
            h.menu(1)
        }
        // Menu item 1 is stored in otherConfig as speed 16.
        assertEquals("{\"speed\":16}", h.local("丙灯").single().otherConfig)
        h.click(set, R.id.hostLocation)
        // Locate sends a home/host/cmd naming this hub's serial and "location".
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host home/host/cmd") && it.contains(h.sn) && it.contains("location") } })
        h.click(set, R.id.deviceDelete); h.clickDialog(R.id.confirmSure)
        d = h.local("丙灯").single()
        assertEquals(-1, d.flag)
        // Like the list's delete, this only flags the row -1, then closes the screen.
        assertTrue(set.isFinishing)
    }

    @Test
    fun sortListOrdersARoomByDragging() {
        h.hub(h.dev("一号", 0, 1), h.dev("二号", 0, 2), h.dev("三号", 0, 3))
        // Reads back the HomeBean that hub() stored.
        val bean = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        val sort = Screens.launch(Intent(h.app, com.ixrario.smart.dev.ui.DeviceListSortActivity::class.java).putExtra("extra", bean))
        val rv = sort.findViewById<RecyclerView>(R.id.deviceList)
        h.room(sort, 0)
        h.click(sort, R.id.listEdit)
        val before = h.names(rv)
        assertEquals(3, before.size)
        // The drag ItemTouchHelper reports when row 0 is held over row 2.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.first { it is androidx.recyclerview.widget.ItemTouchHelper }
        // ItemTouchHelper keeps its callback in the private field mCallback, read here by
        // reflection.
        val cb = androidx.recyclerview.widget.ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
            as androidx.recyclerview.widget.ItemTouchHelper.Callback
        // Lays the rows out so both view holders exist for onMove.
        h.rows(rv)
        // Holding row 0 over row 2 moves the first device to the end, so the expected order is
        // before[1], before[2], before[0].
        cb.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(2)!!)
        h.click(sort, R.id.listDone)
        // The new order must be saved as each row's sortIndex.
        val order = h.dao.loadAll().filter { it.homeId == h.home }.sortedBy { it.sortIndex }.map { it.name }
        assertEquals(listOf(before[1], before[2], before[0]), order)
    }

    @Test
    fun aCamerasOtherConfigIsEditedAsAJsonObject() {
        // A raw device with st 80100 and product 1011, written out in full instead of through
        // dev().
        val hub = h.hub("""{"homeId":HOME,"roomId":R0,"productId":1011,"typeId":801,"st":80100,"deviceName":"摄像头","si":90,"brand":1,"addr":7,"channel":0}""")
        h.catalogue()
        val list = h.open(hub, 1)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        assertTrue(Screens.waitUntil { h.names(rv).size == 1 })
        h.row(rv, "摄像头").findViewById<View>(R.id.deviceMenu).performClick()
        val set = Screens.next(list)
        // The model line shows the catalogue's label for product 1011.
        assertEquals("IXRARIO·IX-CAM1", h.text(set.window.decorView, R.id.deviceModel))
        // st 8xxxx opens DeviceOtherConfigActivity; only a JSON object is kept.
        h.click(set, R.id.otherConfig)
        h.pick(set) { c ->
            h.type(c, R.id.configEdit, "rtsp")
            h.click(c, R.id.navRight)
            // Plain text is refused with a toast and the screen stays open for the next try.
            assertEquals("配置格式错误，请输入JSON对象", h.toast())
            h.type(c, R.id.configEdit, """{"rtsp":"rtsp://127.0.0.1/1"}""")
            h.click(c, R.id.navRight)
        }
        // A valid object is stored exactly as typed.
        assertEquals("""{"rtsp":"rtsp://127.0.0.1/1"}""", h.local("摄像头").single().otherConfig)
    }

    @Test
    fun deviceListPagesAndUploadsFromItsButtonAndOnLeaving() {
        // 51 devices with addresses 1 to 51, one more than the first page holds.
        val hub = h.hub(*Array(51) { h.dev("灯$it", 0, it + 1) })
        val list = h.open(hub, 1)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        fun first(): View {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 2000)
            // Lays out again on each call so that row 0 has a view holder after the list changes.
            return rv.findViewHolderForAdapterPosition(0)!!.itemView
        }
        // The first page holds 50 rows.
        assertTrue(Screens.waitUntil { rv.adapter!!.itemCount == 50 })
        // Pulled up at the end, the list appends the next page.
        val slip = list.findViewById<com.elvarel.frame.ui.widget.SlipLoadLayout>(R.id.slipLoadLayout)
        fun ev(a: Int, y: Float) = MotionEvent.obtain(0, 0, a, 0f, y, 0)
        slip.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 2000f))
        // A drag from y 2000 up to 0 is the pull-up at the list's end.
        slip.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 0f)); slip.onTouchEvent(ev(MotionEvent.ACTION_UP, 0f))
        Screens.idle()
        // The next page brings in the 51st device.
        assertEquals(51, rv.adapter!!.itemCount)

        // A deletion makes leaving ask to upload; the upload drops the device from the cloud.
        h.click(list, R.id.listEdit)
        var gone = h.text(first(), R.id.deviceName); first().performClick()
        h.click(list, R.id.listDel); h.clickDialog(R.id.confirmSure)
        h.click(list, R.id.navTitle)
        h.clickDialog(R.id.confirmSure)
        // After the upload the cloud has 50 devices, and the local row is gone entirely, not just
        // flagged.
        assertTrue(Screens.waitUntil { h.cloud().size == 50 && h.local(gone).isEmpty() })
        // The upload button does the same.
        h.click(list, R.id.all)
        gone = h.text(first(), R.id.deviceName); first().performClick()
        h.click(list, R.id.listDel); h.clickDialog(R.id.confirmSure)
        h.click(list, R.id.navRight)
        // The same deletion through the upload button leaves 49 on the cloud, without the deleted
        // name.
        assertTrue(Screens.waitUntil { h.cloud().size == 49 && h.cloud().none { it.get("deviceName").asString == gone } })
    }
}
