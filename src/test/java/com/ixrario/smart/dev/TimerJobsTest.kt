package com.ixrario.smart.dev

import android.content.Intent
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bigkoo.pickerview.lib.WheelView
import com.ixrario.smart.dev.ui.MainActivity
import com.ixrario.smart.dev.ui.fragment.TimerTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Timers, through the screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class TimerJobsTest : SceneSteps() {
    @Test
    fun sceneTimersAddedAtClockAndSunriseEditedAndDeleted() {
        val (hid, _) = home()
        val sun = result("home/sun-time", "$hid").asJsonObject
        val list = sceneList()
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.updateTimer)
        forResult(add) { timers ->
            // A one-time timer at 07:30 from the clock.
            click(timers, R.id.navIcon)
            forResult(timers) { set ->
                click(set, R.id.timePick)
                val d = Screens.dialog()!!
                // Wheel rows 7 and 30 appear later as "07:30", which shows that the row index is
                // the hour and the minute.
                d.findViewById<WheelView>(R.id.timerHour).currentItem = 7
                d.findViewById<WheelView>(R.id.timerMinute).currentItem = 30
                confirm()
                click(set, R.id.navRight)
            }
            // A sunrise timer on weekends: the box shows the home's sunrise from home/sun-time.
            click(timers, R.id.navIcon)
            forResult(timers) { set ->
                assertTrue(Screens.waitUntil { set.findViewById<TextView>(R.id.sunRise).text == sun.get("sunRise").asString })
                tap(set.findViewById<CheckBox>(R.id.sunRise))
                // Cancelling the repeat menu and then ticking week0 and week6 gives the custom
                // repeat, 自定义.
                click(set, R.id.repeatSet); Screens.dialog()!!.findViewById<TextView>(R.id.dialogMenuCancel).performClick()
                tap(set.findViewById(R.id.week0)); tap(set.findViewById(R.id.week6))
                assertEquals("自定义", set.findViewById<TextView>(R.id.timerRepeat).text.toString())
                click(set, R.id.navRight)
            }
            // A sunrise timer's row shows the text 日出时间 in place of a clock time.
            assertEquals(listOf("07:30", "日出时间"), rowTexts(timers, R.id.slideRecycler, R.id.timerTime))
            // Edited to workdays, then the sunrise one deleted.
            rows(timers, R.id.slideRecycler)[0].performClick()
            forResult(timers) { set ->
                assertEquals("07:30", set.findViewById<TextView>(R.id.timerSet).text.toString())
                // dialogMenu2 sets workdays, which is saved as loops "0111110" with desc 工作日.
                click(set, R.id.repeatSet); Screens.dialog()!!.findViewById<TextView>(R.id.dialogMenu2).performClick()
                click(set, R.id.navRight)
            }
            // The second row, the sunrise timer, is deleted and the prompt confirmed, which leaves
            // one timer and the "1个" count below.
            click(rows(timers, R.id.slideRecycler)[1], R.id.listDelete); confirm()
            assertEquals(listOf("07:30"), rowTexts(timers, R.id.slideRecycler, R.id.timerTime))
            click(timers, R.id.navRight)
        }
        assertEquals("1个", add.findViewById<TextView>(R.id.sceneTimer).text.toString())
        add.findViewById<EditText>(R.id.sceneName).setText("起床")
        hex(add, R.id.updateAddr, 7); hex(add, R.id.updateChannel, 4)
        click(add, R.id.updateRoom)
        forResult(add) { r -> pickRoomIn(r, "卧室") }
        click(add, R.id.navRight)
        // If the screen never finishes, the assertion message lists the screen's texts.
        assertTrue(Screens.describe(add), Screens.waitUntil { add.isFinishing })
        val id = result("scene/scene-list", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject.get("id").asLong
        val t = result("scene/scene-detail", "$id").asJsonObject.getAsJsonArray("timerData").single().asJsonObject
        assertEquals("07:30", t.get("time").asString)
        // Type 0 is the clock timer; type 2 is what the sunset timer saves and what the tabs show
        // as 日落时间.
        assertEquals(0, t.get("type").asInt)
        assertTrue(t.get("repeat").asBoolean)
        assertEquals("0111110", t.get("loops").asString)
        assertEquals("工作日", t.get("desc").asString)
    }

    @Test
    fun timerTabsListSceneAndDeviceTimersFromTheTimeTab() {
        val (hid, rooms) = home()
        // The scene timer with type 2 and the device timer with type 0 are stored before any
        // screen opens, so the tabs only have to list them.
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"回家","addr":7,"channel":1,
            "timerData":[{"time":"18:00","type":2,"repeat":true,"loops":"1111111","desc":"每天","open":true}]}""")
        result("device/modify-timer", """{"homeId":$hid,"timer":{"time":"07:00","type":0,"repeat":false,"loops":"0000000","desc":"仅一次","open":true},
            "task":{"deviceId":1,"deviceName":"窗帘"}}""")
        hub()   // the home picked on the home list, as before the main tabs
        val main = Screens.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        // Checking the time menu switches the main tab, and idling lets that switch run before the
        // timer button is clicked.
        main.findViewById<CompoundButton>(R.id.menuTime).isChecked = true
        Screens.idle()
        click(main, R.id.timer)
        val tabs = Screens.next(main) as AppCompatActivity
        val scenes = tabs.supportFragmentManager.fragments.filterIsInstance<TimerTabFragment>()
        // Both tab fragments load from the network, so the test waits until every one has rows:
        // index 0 holds scene timers and index 1 holds device timers.
        assertTrue(Screens.waitUntil { scenes.all { rowTexts(it.requireView(), R.id.timerList, R.id.sceneName).isNotEmpty() } })
        assertEquals(listOf("回家"), rowTexts(scenes[0].requireView(), R.id.timerList, R.id.sceneName))
        assertEquals(listOf("日落时间"), rowTexts(scenes[0].requireView(), R.id.timerList, R.id.timerTime))
        assertEquals(listOf("窗帘"), rowTexts(scenes[1].requireView(), R.id.timerList, R.id.sceneName))
        assertEquals(listOf("07:00"), rowTexts(scenes[1].requireView(), R.id.timerList, R.id.timerTime))
    }

    @Test
    fun autoTaskPicksAHostSceneOrAddsOne() {
        val (hid, rooms) = home()
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"回家","addr":7,"channel":1}""")
        val hub = hub()
        // Item 3 of the hub menu opens the automation list.
        hub.findViewById<AdapterView<*>>(R.id.menuList).performItemClick(null, 3, 3)
        val autos = Screens.next(hub)
        click(autos, R.id.navIcon)
        val add = Screens.next(autos)
        // The second entry of the task menu opens the scene picker, which must list the scene
        // stored above.
        click(add, R.id.addTask); menuPick(1)
        forResult(add) { pick ->
            assertTrue(Screens.waitUntil { gridNames(pick.window.decorView) == listOf("回家") })
            click(pick, R.id.navIcon)
            // The add button's new screen is only checked, then the test goes back to picking grid
            // item 0.
            assertEquals("SceneAddActivity", Screens.next(pick).javaClass.simpleName)
            pick.findViewById<AdapterView<*>>(R.id.gridView).performItemClick(null, 0, 0)
        }
        val tasks = add.findViewById<AdapterView<*>>(R.id.taskList)
        // The picked scene becomes exactly one task row, and the row's text shows its name.
        assertEquals(1, tasks.adapter.count)
        assertTrue(Screens.texts(add).contains("回家"))
    }

    @Test
    fun aTimerTurnedToSunsetAndOnceKeepsItsTimeAndDaysAndIsSavedFromSceneSettings() {
        val (hid, rooms) = home()
        result("scene/scene-add", """{"homeId":$hid,"roomId":${rooms[0]},"sceneName":"回家","addr":7,"channel":1,
            "timerData":[{"time":"07:30","type":0,"repeat":true,"loops":"0111110","desc":"工作日","open":true}]}""")
        val list = sceneList()
        val host = tab<com.ixrario.smart.dev.ui.fragment.SceneHostFragment>(list, 0)
        assertTrue(Screens.waitUntil { gridNames(host) == listOf("回家") })
        click(gridItem(host, 0), R.id.sceneMenu)
        val set = Screens.next(list)
        assertTrue(Screens.waitUntil { set.findViewById<TextView>(R.id.sceneTimer).text == "1个" })
        click(set, R.id.updateTimer)
        forResult(set) { timers ->
            rows(timers, R.id.slideRecycler)[0].performClick()
            forResult(timers) { edit ->
                assertTrue(edit.findViewById<CompoundButton>(R.id.timerSet).isChecked)
                assertTrue(edit.findViewById<CompoundButton>(R.id.week1).isChecked)
                tap(edit.findViewById<CheckBox>(R.id.sunSet))
                // Ticking sunset clears the clock choice, since the two cannot both be on.
                assertTrue(!edit.findViewById<CompoundButton>(R.id.timerSet).isChecked)
                // dialogMenu1 sets a one-time timer, which is saved as repeat false with desc 仅一次.
                click(edit, R.id.repeatSet); Screens.dialog()!!.findViewById<TextView>(R.id.dialogMenu1).performClick()
                click(edit, R.id.navRight)
            }
            assertEquals(listOf("日落时间"), rowTexts(timers, R.id.slideRecycler, R.id.timerTime))
            click(timers, R.id.navRight)
        }
        val id = result("scene/scene-list", """{"homeId":$hid,"roomId":0,"type":""}""").asJsonArray.single().asJsonObject.get("id").asLong
        assertTrue(Screens.waitUntil { result("scene/scene-detail", "$id").asJsonObject.getAsJsonArray("timerData")[0].asJsonObject.get("type").asInt == 2 })
        val t = result("scene/scene-detail", "$id").asJsonObject.getAsJsonArray("timerData")[0].asJsonObject
        // The time and loops are kept from the workday clock timer even though the timer is now a
        // one-time sunset timer.
        assertEquals("07:30", t.get("time").asString)
        assertEquals(false, t.get("repeat").asBoolean)
        assertEquals("0111110", t.get("loops").asString)
        assertEquals("仅一次", t.get("desc").asString)
    }
}
