/*
 * Drives the automation (linkage) screens end to end under Robolectric. Each test first uses the
 * API to build a home with one lamp and one scene, then opens the linkage list from the hub and
 * works the add and settings screens with taps, picks and typing. Results are read back from the
 * server through auto-list and auto-detail, not from the screens. Where a screen saves in the
 * background, the test polls with Screens.waitUntil. The stored token is removed after each test.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.view.View
import android.widget.GridView
import com.ixrario.smart.dev.Taps.click
import com.ixrario.smart.dev.Taps.pick
import com.ixrario.smart.dev.Taps.tap
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Automations through their screens from the home hub, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutoJobsTest {
    /**
     * Without this, the next test would start logged in with this test's token.
     */
    @After fun logOut() = SPUtils.getInstance().removeKey("user_token")

    /**
     * Fetches the home's automations with roomId 0 and empty text as the filter, and unwraps the
     * result array into objects for single(), size and isEmpty checks.
     */
    private fun autos(h: InstallerHome) = h.api("scene/auto-list", """{"homeId":${h.homeId},"roomId":0,"text":""}""").getAsJsonArray("result").map { it.asJsonObject }
    /** The parameter menu, once the picked device's parameters have come (the loading dialog is gone). */
    private fun params(cond: Activity) {
        // If the dialog is still up when the wait ends, the test fails here, before the menu is
        // opened empty.
        assertTrue(Screens.waitUntil { Screens.dialog() == null })
        click(cond, R.id.conditionParam)
    }
    /**
     * The body is just the bare id, not a JSON object.
     */
    private fun detail(h: InstallerHome, id: Long) = h.api("scene/auto-detail", "$id").getAsJsonObject("result")

    @Test
    fun addsAnAutomationThenChangesSendsAndDeletesIt() {
        // The one lamp, 吊灯, serves as the trigger device and as the device-group task.
        val h = InstallerHome("13900140002", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1001,"typeId":101}""")
        // Created through the API so that the 我的场景 picker has 回家 to offer.
        h.api("scene/scene-add", """{"homeId":${h.homeId},"roomId":${h.living},"sceneName":"回家","sceneIcon":"","addr":7,"channel":1}""")
        val list = h.open("联动管理")
        assertEquals("AutoListActivity", list.javaClass.simpleName)
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.sceneIcon)
        pick(add) {
            val grid = it.findViewById<GridView>(R.id.iconList)
            // The icon grid fills asynchronously. Clicking before it has items would pick nothing,
            // and autoIcon would stay empty (see the check further down).
            assertTrue(Screens.waitUntil { (grid.adapter?.count ?: 0) > 0 })
            grid.performItemClick(null, 0, 0)
        }
        h.type(add, R.id.sceneName, "夜归")
        click(add, R.id.effectSet)
        // Tapping week0 and week6 clears the first and last days of the default all-days loop.
        // 1111111 therefore becomes 0111110, as checked below, and the day choice gives type 1.
        pick(add) { click(it, R.id.day); click(it, R.id.week0); click(it, R.id.week6); click(it, R.id.navRight) }
        click(add, R.id.conditionLogic)
        // The all-conditions choice is stored as logic 1. The second test leaves the choice alone
        // and gets 0.
        tap(add, "满足所有条件")
        click(add, R.id.addCondition)
        tap(add, "设备状态变化")
        pick(add) { cond ->
            pick(cond) { tap(it, "吊灯") }
            params(cond)
            tap(cond, "开关")
            click(cond, R.id.navRight)
        }
        click(add, R.id.addTask)
        tap(add, "我的场景")
        pick(add) { tap(it, "回家") }
        click(add, R.id.addTask)
        tap(add, "设备组合")
        pick(add) { group ->
            click(group, R.id.navIcon)
            pick(group) { tap(it, "吊灯"); click(it, R.id.navRight) }
            tap(group, "吊灯")
            tap(group, "开")
            click(group, R.id.navRight)
        }
        // The group row counts its devices, so one lamp reads 1个.
        assertTrue(h.shows(add, "设备组合", "1个"))
        click(add, R.id.navRight)
        assertTrue(h.toast("添加成功"))
        val item = autos(h).single()
        assertEquals("夜归", item.get("name").asString)
        val auto = detail(h, item.get("id").asLong)
        assertEquals(1, auto.get("logic").asInt)
        assertEquals("0111110", auto.getAsJsonObject("effectTime").get("loops").asString)
        assertEquals(1, auto.getAsJsonObject("effectTime").get("type").asInt)
        assertTrue(auto.get("autoIcon").asString.isNotEmpty())
        assertEquals("开关关闭", auto.getAsJsonArray("conditionData")[0].asJsonObject.get("display").asString)
        assertEquals("回家", auto.getAsJsonArray("sceneData")[0].asJsonObject.get("sceneName").asString)
        assertEquals("吊灯", auto.getAsJsonArray("deviceData")[0].asJsonObject.get("deviceName").asString)

        val list2 = h.open("联动管理")
        // Climbs from the text view showing 夜归 up through its parents to the first one holding a
        // sceneMenu, which is that automation's own row.
        val cell = generateSequence(Taps.view(list2, "夜归")) { it.parent as? View }.first { it.findViewById<View>(R.id.sceneMenu) != null }
        cell.findViewById<View>(R.id.sceneMenu).performClick()
        val set: Activity = Screens.next(list2)
        assertTrue(h.shows(set, "夜归", "满足所有条件"))
        click(set, R.id.updateName)
        h.input(set, "晚归")
        // Each change on the settings screen is saved on its own. The test polls the detail rather
        // than pressing save.
        assertTrue(Screens.waitUntil { detail(h, item.get("id").asLong).get("autoName").asString == "晚归" })
        click(set, R.id.conditionLogic)
        tap(set, "满足任一条件")
        assertTrue(Screens.waitUntil { detail(h, item.get("id").asLong).get("logic").asInt == 0 })
        click(set, R.id.effectSet)
        // The night choice is stored as effect type 2, where the day choice stored 1.
        pick(set) { click(it, R.id.night); click(it, R.id.navRight) }
        assertTrue(Screens.waitUntil { detail(h, item.get("id").asLong).getAsJsonObject("effectTime").get("type").asInt == 2 })
        click(set, R.id.addCondition)
        pick(set) { cond ->
            pick(cond) { tap(it, "吊灯") }
            params(cond)
            tap(cond, "开关")
            click(cond, R.id.navRight)
        }
        assertTrue(Screens.waitUntil { detail(h, item.get("id").asLong).getAsJsonArray("conditionData").size() == 2 })
        click(set, R.id.navRight)
        // Confirming on this screen sends the automation to the host. The host log entry must
        // carry the new name.
        assertTrue(Screens.waitUntil { h.hostLog("scene/auto-to-host").any { it.contains("晚归") } })
        click(set, R.id.autoDelete)
        h.confirm()
        // Confirming the delete closes the settings screen, and the list query then comes back
        // empty.
        assertTrue(Screens.waitUntil { set.isFinishing })
        assertTrue(autos(h).isEmpty())
    }

    @Test
    fun anAutomationNeedsANameAConditionAndATaskAndASceneOnlyOnce() {
        val h = InstallerHome("13900140005", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1001,"typeId":101}""")
        h.api("scene/scene-add", """{"homeId":${h.homeId},"roomId":${h.living},"sceneName":"回家","sceneIcon":"","addr":7,"channel":1}""")
        val list = h.open("联动管理")
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.navRight)
        assertTrue(h.toast("请输入联动名称"))
        h.type(add, R.id.sceneName, "夜归")
        click(add, R.id.navRight)
        assertTrue(h.toast("请添加触发条件"))
        click(add, R.id.addCondition)
        tap(add, "设备状态变化")
        pick(add) { cond ->
            pick(cond) { tap(it, "吊灯") }
            // Confirming with a device but no parameter is refused with a toast, and the screen
            // stays open.
            click(cond, R.id.navRight)
            assertTrue(h.toast("请选择设备/参数"))
            params(cond)
            tap(cond, "开关")
            click(cond, R.id.navRight)
        }
        click(add, R.id.navRight)
        assertTrue(h.toast("请添加执行任务"))
        // The second add of the same scene is refused with a toast, so sceneData keeps one entry.
        repeat(2) {
            click(add, R.id.addTask)
            tap(add, "我的场景")
            pick(add) { tap(it, "回家") }
        }
        assertTrue(h.toast("已添加该场景"))
        click(add, R.id.navRight)
        assertTrue(Screens.waitUntil { autos(h).size == 1 })
        val auto = detail(h, autos(h)[0].get("id").asLong)
        assertEquals(1, auto.getAsJsonArray("sceneData").size())
        // With the logic and effect time left alone, the saved defaults are logic 0 and all seven
        // days.
        assertEquals(0, auto.get("logic").asInt)
        assertEquals("1111111", auto.getAsJsonObject("effectTime").get("loops").asString)
    }
}
