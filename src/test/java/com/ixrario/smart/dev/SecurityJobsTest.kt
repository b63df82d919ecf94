package com.ixrario.smart.dev

import android.app.Activity
import android.view.View
import android.widget.GridView
import android.widget.RadioButton
import android.widget.TextView
import com.bigkoo.pickerview.lib.WheelView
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

/** Security zones through their screens from the home hub, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest {
    /**
     * Screens.captchaLogin keeps the token under user_token in SPUtils, so the token is removed
     * after each test to keep one test's login from reaching the next.
     */
    @After fun logOut() = SPUtils.getInstance().removeKey("user_token")

    /**
     * The request body is the bare home id, and each element of the result array is handed back as
     * an object.
     */
    private fun zones(h: InstallerHome) = h.api("home/security-list", "${h.homeId}").getAsJsonArray("result").map { it.asJsonObject }

    /** Picks the first icon the grid shows. */
    private fun firstIcon(a: Activity) {
        val grid = a.findViewById<GridView>(R.id.iconList)
        // The icons arrive from the network, so the test waits until the adapter has rows; picking
        // item 0 before then would hit an empty grid.
        assertTrue(Screens.waitUntil { (grid.adapter?.count ?: 0) > 0 })
        // The item click fires with a null view, so no child of the grid needs to have been laid
        // out.
        grid.performItemClick(null, 0, 0)
    }

    /**
     * The digits are tapped by their labels on the keypad dialog, then confirmed: "1","A" is saved
     * as address 0x1A = 26 and shown as "1A", while "C" alone is shown as "0C" and saved as 12.
     */
    private fun hex(a: Activity, vararg digits: String) {
        digits.forEach { tap(a, it) }
        Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()
        Screens.idle()
    }

    /** A radio the screen acts on only while it is pressed, as under a finger. */
    private fun press(a: Activity, id: Int) {
        val r = a.findViewById<RadioButton>(id)
        // The pressed flag is set around the click and cleared after it, so the radio ends at
        // rest; idling then lets the screen's request run.
        r.isPressed = true
        r.performClick()
        r.isPressed = false
        Screens.idle()
    }

    @Test
    fun addsAZoneEditsItTogglesItsStatesSetsItsTaskAndDeletesIt() {
        // This device, 吊灯 with st 10101, is the one the task picks later, and the test checks that
        // 10101 appears in the saved taskCmd.
        val h = InstallerHome("13900140001", """{"homeId":HOME,"roomId":ROOM,"deviceName":"吊灯","st":10101,"si":1,"addr":1,"channel":1,"productId":1001,"typeId":101}""")
        val list = h.open("安防报警")
        assertEquals("SecurityListActivity", list.javaClass.simpleName)
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        h.type(add, R.id.deviceName, "门磁一")
        click(add, R.id.deviceIcon)
        pick(add) { firstIcon(it) }
        click(add, R.id.updateRoom)
        pick(add) { tap(it, "客厅") }
        click(add, R.id.updateAdr)
        hex(add, "1", "A")
        click(add, R.id.updateChannel)
        hex(add, "3")
        click(add, R.id.setAreaType)
        tap(add, "门磁")
        click(add, R.id.setStateType)
        tap(add, "常开")
        click(add, R.id.setAlarmType)
        tap(add, "延时")
        click(add, R.id.setDelay)
        // The wheel is set directly rather than scrolled, and confirming it gives the label "30秒"
        // and a saved delayTime of 30.
        Screens.dialog()!!.findViewById<WheelView>(R.id.timerSecond).currentItem = 30
        Screens.dialog()!!.findViewById<View>(R.id.confirmSure).performClick()
        assertEquals("30秒", add.findViewById<TextView>(R.id.delayTime).text.toString())
        click(add, R.id.navRight)
        assertTrue(h.toast("添加成功"))
        var z = zones(h).single()
        assertEquals("门磁一", z.get("modelName").asString)
        // The taps 门磁, 常开 and 延时 are expected to save as areaType 4, stateType 1 and alarmType 1,
        // next to address 26 and channel 3.
        assertEquals(listOf(h.living, 0x1A, 3, 4, 1, 1, 30), listOf("roomId", "address", "channel", "areaType", "stateType", "alarmType", "delayTime").map { z.get(it).asLong })
        assertTrue(z.get("imageIcon").asString.isNotEmpty())

        val list2 = h.open("安防报警")
        // The walk climbs from the name's view to the first ancestor that holds a deviceMenu, so
        // the menu belongs to this row and not to another.
        val cell = generateSequence(Taps.view(list2, "门磁一")) { it.parent as? View }.first { it.findViewById<View>(R.id.deviceMenu) != null }
        cell.findViewById<View>(R.id.deviceMenu).performClick()
        val set = Screens.next(list2)
        assertEquals("1A", set.findViewById<TextView>(R.id.deviceAdr).text.toString())
        click(set, R.id.updateName)
        h.input(set, "后门磁")
        click(set, R.id.navRight)
        assertTrue(Screens.waitUntil { zones(h).single().get("modelName").asString == "后门磁" })
        // A count that stays at 1 shows the rename changed the zone in place rather than adding a
        // second one.
        assertEquals(1, zones(h).size)

        tap(list2, "门磁一")
        val info = Screens.next(list2)
        // The close radio is checked only once the info screen has loaded the zone, so waiting for
        // it keeps the presses below from acting too early.
        assertTrue(Screens.waitUntil { info.findViewById<RadioButton>(R.id.close).isChecked })
        press(info, R.id.open)
        assertTrue(Screens.waitUntil { zones(h).single().get("defence").asInt == 1 })
        press(info, R.id.disable)
        assertTrue(Screens.waitUntil { zones(h).single().get("state").asInt == 1 })
        click(info, R.id.setTask)
        // Each nested pick works inside the screen the previous one opened: the task list, then
        // the device choice, then the open operation.
        pick(info) { task ->
            click(task, R.id.navIcon)
            pick(task) { tap(it, "吊灯"); click(it, R.id.navRight) }
            tap(task, "吊灯")
            pick(task) { tap(it.also { click(it, R.id.selectOpera) }, "开"); click(it, R.id.navRight) }
            click(task, R.id.navRight)
        }
        assertEquals("已设置", info.findViewById<TextView>(R.id.taskState).text.toString())
        // taskJson may be missing or JSON null until the save arrives, so both cases count as not
        // done yet.
        assertTrue(Screens.waitUntil { zones(h).single().get("taskJson")?.takeUnless { it.isJsonNull }?.asString?.contains("吊灯") == true })
        assertTrue(zones(h).single().get("taskCmd").asString.contains("10101"))

        // The long press goes to the first long-clickable ancestor of the name, and h.confirm
        // answers the delete prompt.
        Taps.view(list2, "门磁一").let { v -> generateSequence(v) { it.parent as? View }.first { it.isLongClickable }.performLongClick() }
        h.confirm()
        assertTrue(Screens.waitUntil { zones(h).isEmpty() })
    }

    @Test
    fun aZoneIsAddedOnlyWithNameRoomIconAddressAndChannel() {
        val h = InstallerHome("13900140004")
        val list = h.open("安防报警")
        click(list, R.id.navIcon)
        val add = Screens.next(list)
        click(add, R.id.setAlarmType)
        tap(add, "瞬时")
        // Choosing 瞬时 hides the delay row, and the zone is later saved with delayTime 0.
        assertEquals(View.GONE, add.findViewById<View>(R.id.setDelay).visibility)
        // Each step fills one more field, and saving must then toast the next missing one, in the
        // order name, room, icon, address, channel.
        for ((step, missing) in listOf<Pair<() -> Unit, String>>(
                { } to "请输入设备名称",
                { h.type(add, R.id.deviceName, "烟感") } to "请选择所属房间",
                { click(add, R.id.updateRoom); pick(add) { tap(it, "卧室") } } to "请选择设备图标",
                { click(add, R.id.deviceIcon); pick(add) { firstIcon(it) } } to "请设置设备地址",
                { click(add, R.id.updateAdr); hex(add, "C") } to "请设置设备通道")) {
            step()
            click(add, R.id.navRight)
            assertTrue(missing, h.toast(missing))
        }
        assertEquals("0C", add.findViewById<TextView>(R.id.deviceAdr).text.toString())
        // None of the refused saves may have stored a zone.
        assertTrue(zones(h).isEmpty())
        click(add, R.id.updateChannel)
        hex(add, "1", "F", "7")
        click(add, R.id.navRight)
        assertTrue(Screens.waitUntil { zones(h).size == 1 })
        // 12 is 0x0C, and the test expects "1","F","7" to save as 31, which is 0x1F, so the third
        // digit leaves the value unchanged.
        assertEquals(listOf(12L, 31L, 0L), listOf("address", "channel", "delayTime").map { zones(h)[0].get(it).asLong })
    }
}
