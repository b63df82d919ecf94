/*
 * Drives a device's timer screens end to end under Robolectric. Each test opens a device's control
 * screen from a CloudHome, goes through the timer list to a new-timer screen, and sets the time,
 * the repeat and the task there. It then saves and reads the stored timer back through the cloud's
 * device/timer-list. newTimer and save form the shared path, and dialogView only works while the
 * dialog a step opened is still showing. The @After hook removes the stored token and home, so one
 * test's login does not carry into the next.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.lib.WheelView
import com.ixrario.smart.dev.ui.DevTimerActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A device's timers, from its control screen. */
@RunWith(RobolectricTestRunner::class)
class DevTimerJobsTest {
    /**
     * Runs after every test, passed or failed, and clears both keys that a signed-in home leaves
     * in SPUtils.
     */
    @After fun leaveTheHome() = SPUtils.instance.run { removeKey("user_token"); removeKey("home_info") }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Looks only inside the dialog Screens.dialog() reports; the !! makes the test fail at once
     * when no dialog is open.
     */
    private fun dialogView(id: Int): View = Screens.dialog()!!.findViewById(id)

    /**
     * Sends the device id as the raw body and returns the "result" array; its size, or its
     * single() entry, stands for what was saved.
     */
    private fun timers(home: CloudHome, deviceId: Long) = home.api("device/timer-list", "$deviceId").getAsJsonArray("result")

    /** The control screen's timer row, then the list's "+": a new timer for the device. */
    private fun newTimer(home: CloudHome, row: Int): Pair<Activity, Activity> {
        val screen = home.open(home.rows[row])
        // The timer row (the timer count, on the colour lamps).
        Touch.tap(screen.findViewById<View?>(R.id.timerSet)?.takeIf { it.hasOnClickListeners() } ?: screen.findViewById(R.id.timerCount))
        // The class-name check stops the test here if the row led to some other screen.
        val list = Screens.next(screen)
        assertEquals("DevTimerActivity", list.javaClass.simpleName)
        // The list's navIcon is the "+"; the screen it starts is returned as the pair's second
        // element.
        Touch.tap(list, R.id.navIcon)
        return list to Screens.next(list)
    }

    private fun save(set: Activity) {
        Touch.tap(set, R.id.navRight)
        // Fails unless the screen finishes within the wait, so a save the screen refuses fails the
        // test.
        assertTrue(Screens.waitUntil { set.isFinishing })
    }

    @Test
    fun timerSetThroughTheLampDialogListedCountedAndDeleted() {
        val home = CloudHome("10201 调光灯")
        val lamp = home.rows[0]
        val (_, set) = newTimer(home, 0)
        // Sunrise and sunset of the home's place, from home/sun-time.
        assertTrue(Screens.waitUntil { text(set, R.id.sunRise).matches(Regex("\\d\\d:\\d\\d")) })
        // Plain string comparison works because both times are zero-padded "HH:MM", e.g. "18:05" >
        // "06:10".
        assertTrue(text(set, R.id.sunSet) > text(set, R.id.sunRise))
        // At 21:30 on workdays.
        Touch.tap(set, R.id.timePick)
        (dialogView(R.id.timerHour) as WheelView).currentItem = 21
        (dialogView(R.id.timerMinute) as WheelView).currentItem = 30
        dialogView(R.id.confirmSure).performClick()
        assertEquals("21:30", text(set, R.id.timerSet))
        Touch.tap(set, R.id.repeatSet)
        dialogView(R.id.dialogMenu2).performClick()
        // Nothing to do yet: not saved.
        Touch.tap(set, R.id.navRight)
        // With a time and a repeat but no task, the save tap leaves the screen open and sends
        // nothing to the cloud; both are checked together.
        assertTrue(!set.isFinishing && timers(home, lamp.deviceId).size() == 0)
        // The task, through the dimmer's dialog: 60 %, fast.
        Touch.tap(set, R.id.devTask)
        (dialogView(R.id.boolCheck) as CheckBox).isChecked = true
        (dialogView(R.id.valueSeek) as SeekBar).progress = 60
        Touch.tap(dialogView(R.id.speed1))
        dialogView(R.id.confirmSure).performClick()
        // The display is split on commas and compared as a set, so the order of brightness and
        // speed does not matter.
        assertEquals(setOf("亮度60", "快"), text(set, R.id.taskDisplay).split(",").toSet())
        save(set)

        // single() fails on zero timers and also on more than one.
        val saved = timers(home, lamp.deviceId).single().asJsonObject
        val timer = saved.getAsJsonObject("timer")
        // Every field is read with asString, so type, repeat and loops compare as text; a clock
        // time is stored as type "0", while the sunset test expects "2".
        assertEquals(listOf("21:30", "0", "true", "0111110", "工作日"),
            listOf("time", "type", "repeat", "loops", "desc").map { timer.get(it).asString })
        val controls = saved.getAsJsonObject("task").getAsJsonObject("controlsMap")
        // controlsMap is keyed by strings; brightness is expected under "2" with fv 60, and the
        // fast speed under "3" with fv 16.
        assertEquals(listOf(60, 16), listOf("2", "3").map { controls.getAsJsonObject(it).get("fv").asInt })

        // The list shows it, and the lamp's screen counts it.
        val list = Screens.launch(Intent(home.app, DevTimerActivity::class.java).putExtra("extra", lamp.deviceId))
        val recycler = list.findViewById<RecyclerView>(R.id.slideRecycler)
        assertTrue(Screens.waitUntil { recycler.adapter!!.itemCount == 1 })
        val screen = home.open(lamp)
        assertTrue(Screens.waitUntil { text(screen, R.id.timerCount) == "1个" })
        // Delete, after the confirmation.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 800)
        recycler.getChildAt(0).findViewById<View>(R.id.listDelete).performClick()
        dialogView(R.id.confirmSure).performClick()
        assertTrue(Screens.waitUntil { recycler.adapter!!.itemCount == 0 })
        // The confirmed delete must empty both the adapter and the cloud's list.
        assertEquals(0, timers(home, lamp.deviceId).size())
    }

    @Test
    fun sunsetTimerWithATaskFromTheDeviceTaskScreen() {
        val home = CloudHome("50101 地暖 0 1008")
        val heating = home.rows[0]
        val (_, set) = newTimer(home, 0)
        // Choosing sunset makes the saved timer type "2" below.
        Touch.tap(set, R.id.sunSet)
        // Custom days: the five workdays read as "工作日" until a weekend day joins them.
        Touch.tap(set, R.id.repeatSet)
        // Cancelling the repeat menu leaves the days to the week toggles under it.
        dialogView(R.id.dialogMenuCancel).performClick()
        val days = listOf(R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5)
        days.forEach { Touch.tap(set, it) }
        assertEquals("工作日", text(set, R.id.timerRepeat))
        Touch.tap(set, R.id.week6)
        assertEquals("自定义", text(set, R.id.timerRepeat))
        // A heating has no dialog of its own: its task screen lists the product's task parameters.
        Touch.tap(set, R.id.devTask)
        // Robolectric only records the started activity, so the test launches it itself and hands
        // its result back by hand.
        val req = shadowOf(set).nextStartedActivityForResult
        val config = Screens.launch(req.intent)
        assertEquals("SceneDeviceConfigActivity", config.javaClass.simpleName)
        // Its parameters come from the cloud: "+" offers them once they are there.
        assertTrue(Screens.waitUntil { Touch.tap(config, R.id.addParam); Screens.waitUntil(200) { Screens.dialog()?.findViewById<View>(R.id.menuList) != null } })
        val menu = dialogView(R.id.menuList) as ListView
        val names = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        // The entry is picked by name, so the order of the cloud's parameters does not matter.
        menu.performItemClick(null, names.indexOfFirst { it.contains("设定温度") }, 0)
        Touch.tap(config, R.id.navRight)
        // Passes back config's result intent with RESULT_OK, whatever result code config set.
        shadowOf(set).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(config).resultIntent)
        assertTrue(text(set, R.id.taskDisplay).matches(Regex("设定温度\\d+")))
        save(set)

        val saved = timers(home, heating.deviceId).single().asJsonObject
        val timer = saved.getAsJsonObject("timer")
        // Six toggled days give "0111111" and "自定义".
        assertEquals(listOf("2", "true", "0111111", "自定义"), listOf("type", "repeat", "loops", "desc").map { timer.get(it).asString })
        assertTrue(saved.getAsJsonObject("task").getAsJsonObject("controlsMap").has("3"))
    }

    @Test
    fun everyLampKindGivesItsTaskThroughItsDialog() {
        val home = CloudHome("10101 开关灯", "10301 色温灯", "10401 彩灯5", "10501 彩灯4", "10601 彩灯6")
        for ((i, row) in home.rows.withIndex()) {
            val (_, set) = newTimer(home, i)
            Touch.tap(set, R.id.devTask)
            if (i == 0) {
                (dialogView(R.id.menuList) as ListView).performItemClick(null, 0, 0)
            } else {
                (dialogView(R.id.boolCheck) as CheckBox).isChecked = true
                (dialogView(R.id.valueSeek) as SeekBar).progress = 50
                Touch.tap(dialogView(R.id.speed2))
                dialogView(R.id.confirmSure).performClick()
            }
            val shown = text(set, R.id.taskDisplay)
            save(set)
            val controls = timers(home, row.deviceId).single().asJsonObject.getAsJsonObject("task").getAsJsonObject("controlsMap")
                .entrySet().map { it.value.asJsonObject }
            // Unlike the first test, order matters here: the display must equal the displays
            // joined by commas in controlsMap entry order.
            assertEquals(row.name, shown, controls.joinToString(",") { it.get("display").asString })
            // Row 0 needs one control with fv 1. The others need a 速度 control at fv 48, the value
            // speed2 gives, and no control shown as 关闭 once boolCheck is ticked.
            assertTrue("${row.name} $controls", if (i == 0) controls.single().get("fv").asInt == 1
                else controls.any { it.get("name").asString == "速度" && it.get("fv").asInt == 48 } && controls.none { it.get("display").asString == "关闭" })
        }
    }
}
