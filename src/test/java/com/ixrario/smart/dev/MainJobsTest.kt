/*
 * Opens MainActivity and the other screens by class name through the manifest, after a
 * captcha-logged-in account has created one home that is saved in SPUtils as home_info. The tests
 * check the three tab fragments found by tag (store, time, mine) and what they show and open. They
 * also cover weather caching and module picking, the schedule list, and the charts' empty setup.
 * Weather requests are counted from weatherLog, written by a local server on port 443, and cloud
 * requests are counted from Screens.cloudLog. The @Before removes the token, user, home and
 * weather keys, so each test starts with no saved home and no cached weather.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Permission

/** The tabbed main screen, weather, charts and the screens reached through the manifest. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Calls Screens.api, asserts that code is 0 (using the whole response as the message), and
     * returns the result member.
     */
    private fun api(path: String, body: String, token: String) = Screens.api(path, body, token).also {
        assertEquals(it.toString(), 0, it.get("code").asInt)
    }.get("result")

    /** Through the manifest: the component is looked up by name, as the system would. */
    private fun open(name: String, extras: Intent.() -> Unit = {}): Activity {
        // Builds the component from the fixed ui package plus the given name. A null
        // resolveActivity fails with that name, proving the screen is declared in the manifest.
        val intent = Intent().setClassName(app, "com.ixrario.smart.dev.ui.$name").apply(extras)
        assertNotNull(name, app.packageManager.resolveActivity(intent, 0))
        return Screens.launch(intent)
    }

    /**
     * performClick returns true only when a click listener handled it, so a view without a
     * listener fails here.
     */
    private fun click(v: View?) = assertTrue(v!!.performClick())
    private fun click(a: Activity, id: Int) = click(a.findViewById(id))
    private fun tab(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { Screens.idle() }
    /**
     * Idles first so that a toast posted by earlier work has been shown before it is read.
     */
    private fun toast() = Screens.idle().let { ShadowToast.getTextOfLatestToast()?.toString() }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Pops one recorded start and returns the class name after its last dot, or null if nothing
     * was started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')
    private fun frag(a: Activity, tag: String) = (a as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)
    /**
     * The four weather cell labels, in display order.
     */
    private fun cells(v: View) = listOf(R.id.cellName1, R.id.cellName2, R.id.cellName3, R.id.cellName4).map { text(v, it) }

    /** A logged-in engineer with one home in the given city, saved as HomeListActivity saves it. */
    private fun home(city: String = "上海市"): Pair<String, JsonObject> {
        // The mobile is "137" plus the last 8 digits of nanoTime. For example, a nanoTime ending
        // in 12345678 gives 13712345678, which is new to the cloud in practice.
        val token = Screens.captchaLogin("137%08d".format(System.nanoTime() % 100_000_000))
        api("home/create", """{"name":"汤臣一品","city":"$city","deviceSn":"SN15"}""", token)
        // Exactly one home exists, so the first entry of the list is the one just created.
        val bean = api("home/list-v2", """{"text":""}""", token).asJsonArray[0].asJsonObject
        SPUtils.getInstance().setString("home_info", bean.toString())
        return token to bean
    }

    @Before fun forget() = listOf("user_token", "user_info", "home_info", "wea_time", "wea_info", "wea_config")
        .forEach { SPUtils.getInstance().removeKey(it) }

    /**
     * Counts the lines in the weather log that contain "GET /api/", which is the number of weather
     * fetches so far.
     */
    private fun weatherRequests() = weatherLog.readLines().count { it.contains("GET /api/") }

    @Test
    fun tabsAreBuiltOnceSwitchedByHidingAndDoubleBackExits() {
        home()
        val main = open("MainActivity")
        // With a home saved and no extra, MainActivity starts no other screen.
        assertNull(started(main))
        val store = frag(main, "store")!!
        assertTrue(store.isVisible)
        tab(main, R.id.menuTime)
        val time = frag(main, "time")!!
        // Switching tabs hides the previous fragment instead of removing it.
        assertTrue(time.isVisible && store.isHidden)
        tab(main, R.id.menuMine)
        val mine = frag(main, "mine")!!
        assertTrue(mine.isVisible && time.isHidden && store.isHidden)
        tab(main, R.id.menuStore)
        assertTrue(store.isVisible && time.isHidden && mine.isHidden)
        // The container holds exactly three fragments in creation order; returning to the store
        // tab did not add a fourth.
        assertEquals(listOf(store, time, mine), (main as FragmentActivity).supportFragmentManager.fragments.filter { it.id == R.id.mainContent })

        // The first back press is handled, shows a toast and does not finish the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("再按一次退出", toast())
        assertFalse(main.isFinishing)
        var exited: Int? = null
        // Records the status passed to System.exit and throws, so the second back press cannot end
        // the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exited = status; throw SecurityException("exit") }
        })
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // The second back press exits with status 0 and finishes the screen.
        assertEquals(0, exited)
        assertTrue(main.isFinishing)

        // An explicit false extra makes MainActivity start SetPassActivity.
        assertEquals("SetPassActivity", started(open("MainActivity") { putExtra("extra", false) }))
    }

    @Test
    fun storeTabShowsTheHomeStarredScenesAndAutomationsAndOpensItsScreens() {
        val (token, bean) = home()
        val hid = bean.get("homeId").asLong
        // scene-add returns the scene as a JSON string, which is parsed for its sceneId. Only the
        // first of the two scenes is starred.
        val scene = api("scene/scene-add", """{"homeId":$hid,"sceneName":"回家"}""", token).asString
        api("scene/scene-add", """{"homeId":$hid,"sceneName":"离家"}""", token)
        api("scene/star", JsonParser.parseString(scene).asJsonObject.get("sceneId").toString(), token)
        // auto-add returns an object whose autoId is used to star the automation.
        val auto = api("scene/auto-add", """{"homeId":$hid,"autoName":"夜起"}""", token).asJsonObject.get("autoId")
        api("scene/star-auto", auto.toString(), token)

        val main = open("MainActivity")
        val v = frag(main, "store")!!.requireView()
        assertEquals("汤臣一品", text(v, R.id.homeName))
        val pager = v.findViewById<ViewPager>(R.id.storePager)
        val scenes = v.findViewById<GridView>(R.id.sceneList)
        // The scene grid shows only starred scenes, so it shows 1 of the 2 that exist.
        assertTrue(Screens.waitUntil { scenes.adapter.count == 1 })
        // Pager page 2 holds the automation grid.
        pager.currentItem = 2
        Screens.idle()
        val autos = v.findViewById<GridView>(R.id.autoList)
        assertTrue(Screens.waitUntil { autos.adapter.count == 1 })

        val screens = listOf("SceneListActivity", "DeviceListActivity", "AutoListActivity")
        // The same addItem view opens a different screen depending on the current pager page. Page
        // 0 opens SceneListActivity, page 1 opens DeviceListActivity and page 2 opens
        // AutoListActivity.
        for (tab in 0..2) {
            pager.currentItem = tab
            Screens.idle()
            click(v.findViewById(R.id.addItem))
            assertEquals(screens[tab], started(main))
        }
        click(v.findViewById(R.id.homeName)); assertEquals("HomeListActivity", started(main))
        click(v.findViewById(R.id.message)); assertEquals("MessageActivity", started(main))
        click(v.findViewById(R.id.chart)); assertEquals("KwhChartActivity", started(main))
    }

    @Test
    fun weatherIsFetchedForTheHomesCityShownAndItsModulesPicked() {
        home("上海市")
        val before = weatherRequests()
        val main = open("MainActivity")
        val v = frag(main, "store")!!.requireView()
        // The cells hold city, condition, temperature and humidity. The home's city 上海市 is shown
        // as 上海.
        assertTrue(Screens.waitUntil { cells(v) == listOf("上海", "多云", "11℃", "65%") })
        // Opening the tab made exactly one weather fetch.
        assertEquals(before + 1, weatherRequests())

        click(v.findViewById(R.id.weatherView))
        // The weather view starts a screen for a result; that screen is launched from the recorded
        // intent.
        val req = shadowOf(main).nextStartedActivityForResult
        val set = Screens.launch(req.intent)
        val picked = set.findViewById<GridView>(R.id.pickList)
        picked.performItemClick(null, 0, 0)                       // drop 定位
        val cells = set.findViewById<GridView>(R.id.cellList)
        // Finds the index of the 风速 module in the cell grid and clicks it.
        cells.performItemClick(null, (0 until cells.adapter.count).first { cells.adapter.getItem(it) == "风速" }, 0)
        // With four modules picked again, confirming finishes the screen.
        click(set, R.id.navRight)
        assertTrue(set.isFinishing)
        // Hands the picker's result code and intent back to MainActivity by hand, which refreshes
        // the cells.
        shadowOf(main).receiveResult(req.intent, shadowOf(set).resultCode, shadowOf(set).resultIntent)
        // After the first module is dropped and the wind module is added, the remaining three keep
        // their order and the new one comes last.
        assertEquals(listOf("多云", "11℃", "65%", "2级"), cells(v))
    }

    @Test
    fun timeTabListsTodaysScheduleGreyingPastItemsAndOpensTheTimers() {
        val (token, bean) = home()
        // Two one-off timers, one at 00:00 that is on and one at 23:59 that is off. 00:00 is
        // already past and 23:59 still to come at any time except midnight itself and the day's
        // last minute.
        val timers = """[{"time":"00:00","type":0,"repeat":false,"open":true},{"time":"23:59","type":0,"repeat":false,"open":false}]"""
        api("scene/scene-add", """{"homeId":${bean.get("homeId")},"sceneName":"起床","timerData":$timers}""", token)
        val main = open("MainActivity")
        tab(main, R.id.menuTime)
        val v = frag(main, "time")!!.requireView()
        val list = v.findViewById<RecyclerView>(R.id.timerList)
        // The list has one item more than there are timers. Two timers give 3 items, and an empty
        // schedule gives 1.
        assertTrue(Screens.waitUntil { list.adapter!!.itemCount == 3 })
        // Idles so that the view holders have been laid out before they are looked up.
        Screens.idle()
        val past = list.findViewHolderForAdapterPosition(0)!!.itemView
        val coming = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("00:00", "起床"), listOf(text(past, R.id.timerText), text(past, R.id.timerName)))
        // A past item gets a foreground overlay and a disabled switch. A coming item has neither.
        assertTrue(past.foreground != null && !past.findViewById<View>(R.id.timerSwitch).isEnabled)
        assertEquals("23:59", text(coming, R.id.timerText))
        assertTrue(coming.foreground == null && coming.findViewById<View>(R.id.timerSwitch).isEnabled)
        // Switching the coming task on is stored with the cloud.
        coming.findViewById<View>(R.id.timerSwitch).apply { isPressed = true; performClick(); isPressed = false }
        // Polls the cloud schedule until every entry is open. The 00:00 entry was already open, so
        // this shows that the 23:59 switch change was stored.
        assertTrue(Screens.waitUntil { api("timer/today-schedule", "${bean.get("homeId")}", token).asJsonArray.all { it.asJsonObject["open"].asBoolean } })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.line).visibility)
        click(v.findViewById(R.id.timer))
        assertEquals("TimerTabListActivity", started(main))
    }

    @Test
    fun mineTabShowsTheProfileAndOpensItAndTheConfigServer() {
        val (token, _) = home()
        // The nickname is set in the cloud before the screen opens, so the mine tab must fetch it.
        api("user/update-info", """{"param":"nickname","text":"老王"}""", token)
        val main = open("MainActivity")
        tab(main, R.id.menuMine)
        val v = frag(main, "mine")!!.requireView()
        assertTrue(Screens.waitUntil { text(v, R.id.userNick) == "老王" })
        click(v.findViewById(R.id.userHeader)); assertEquals("UserInfoActivity", started(main))
        click(v.findViewById(R.id.userNick)); assertEquals("UserInfoActivity", started(main))
        click(v.findViewById(R.id.mineMenus)); assertEquals("CommonActivity", started(main))
        // Clicking the rooms entry starts no screen.
        click(v.findViewById(R.id.mineRooms)); assertNull(started(main))
    }

    @Test
    fun chartsOpenOnAnEmptyDayScale() {
        // The kWh chart screen is opened before any home or login exists.
        val kwh = open("KwhChartActivity")
        assertEquals("用电详情", text(kwh.window.decorView, R.id.navTitle))
        val (_, bean) = home()
        val dev = DeviceEntity().apply { deviceId = 77; homeId = bean.get("homeId").asLong; name = "红外测温"; type = 4 }
        // The device's insert returns its row id, which LwirActivity receives as the extra.
        val id = DbManager.getDaoSession(app).deviceEntityDao.insert(dev)
        // Counts device detail POSTs in the cloud log. A rise after LwirActivity opens shows that
        // it requested the device.
        val details = { Screens.cloudLog.readLines().count { it.startsWith("req POST /api/device/detail") } }
        val before = details()
        val lwir = open("LwirActivity") { putExtra("extra", id) }
        assertEquals("红外测温", text(lwir.window.decorView, R.id.navTitle))
        assertTrue(Screens.waitUntil { details() > before })
        for (a in listOf(kwh, lwir)) {
            val chart = a.findViewById<LineChart>(R.id.lineChart)
            // Both charts start with no data sets, no description, a line legend, an x axis from 0
            // to 24 and a left axis from 0 to 10.
            assertEquals(0, chart.data.dataSetCount)
            assertFalse(chart.description.isEnabled)
            assertEquals(Legend.LegendForm.LINE, chart.legend.form)
            assertEquals(listOf(0f, 24f, 0f, 10f), listOf(chart.xAxis.axisMinimum, chart.xAxis.axisMaximum,
                chart.axisLeft.axisMinimum, chart.axisLeft.axisMaximum))
        }
        // Clicking the navigation title finishes the screen.
        click(kwh, R.id.navTitle)
        assertTrue(kwh.isFinishing)
    }

    @Test
    fun aotUpgradeAndCommonSettingsShowTheirTitleAndGoBack() {
        for ((name, title) in listOf("AotUpgradeActivity" to "AOT升级", "CommonSetActivity" to "通用设置")) {
            val a = open(name)
            assertEquals(title, text(a.window.decorView, R.id.navTitle))
            click(a, R.id.navTitle)
            assertTrue(a.isFinishing)
        }
    }

    // ---- the rules the jobs rest on

    @Test
    fun weatherIsReusedWithinTheHourAndFetchedAgainAfter() {
        home("北京市")
        val before = weatherRequests()
        val first = frag(open("MainActivity"), "store")!!.requireView()
        assertTrue(Screens.waitUntil { cells(first)[0] == "北京" })
        // A second open within the hour reuses the cached weather, so the count stays at one more
        // than before.
        val second = frag(open("MainActivity"), "store")!!.requireView()
        assertTrue(Screens.waitUntil { cells(second)[0] == "北京" })
        assertEquals(before + 1, weatherRequests())
        // Moving wea_time back 61 minutes makes the cache older than an hour, so the next open
        // fetches again, bringing the count to before + 2.
        SPUtils.getInstance().setLong("wea_time", System.currentTimeMillis() - 61 * 60 * 1000)
        open("MainActivity")
        assertTrue(Screens.waitUntil { weatherRequests() == before + 2 })
    }

    @Test
    fun withNoSavedHomeTheHomeListOpensAndTheTabOffersToCreateOne() {
        val main = open("MainActivity")
        // With no home_info saved, MainActivity starts HomeListActivity, and the store tab shows
        // the create-home label.
        assertEquals("HomeListActivity", started(main))
        assertEquals("创建房屋", text(frag(main, "store")!!.requireView(), R.id.homeName))
    }

    @Test
    fun weatherModulesAreKeptOnlyWhenFourArePicked() {
        val set = open("WeatherSetActivity")
        // One tap drops one of the default four modules, leaving three. Confirming is then refused
        // with a toast, the screen stays open and wea_config is not written.
        set.findViewById<GridView>(R.id.pickList).performItemClick(null, 0, 0)
        click(set, R.id.navRight)
        assertEquals("请选择4个模块", toast())
        assertFalse(set.isFinishing)
        assertFalse(SPUtils.getInstance().containsKey("wea_config"))
    }

    @Test
    fun anEmptyScheduleShowsTheEmptyStateWithoutTheLine() {
        home()
        val main = open("MainActivity")
        tab(main, R.id.menuTime)
        val v = frag(main, "time")!!.requireView()
        // With no timers the separator line is hidden, while the list still holds its one extra
        // item.
        assertTrue(Screens.waitUntil { v.findViewById<View>(R.id.line).visibility == View.GONE })
        assertEquals(1, v.findViewById<RecyclerView>(R.id.timerList).adapter!!.itemCount)
    }

    companion object {
        /** The weather stand-in (stubs/weather) on 127.0.0.1:443, started once if nothing listens there. */
        val weatherLog: File by lazy {
            val log = File("target/weather.log")
            if (!Screens.listening(443)) {
                val p = ProcessBuilder("python3", "stubs/weather/server.py", "--port", "443", "--log", log.path)
                    .redirectErrorStream(true).redirectOutput(File("target/weather.out")).start()
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
                check(Screens.waitUntil { Screens.listening(443) }) { "the weather stand-in did not start" }
            }
            log
        }
    }
}
