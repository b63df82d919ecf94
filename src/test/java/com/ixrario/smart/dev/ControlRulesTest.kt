package com.ixrario.smart.dev

import android.app.Activity
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.TextView
import com.ixrario.smart.dev.model.AmBean
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the control jobs rest on: the commands the controls build, the state parse. */
@RunWith(RobolectricTestRunner::class)
class ControlRulesTest {
    @After fun leaveTheHome() = SPUtils.instance.run { removeKey("user_token"); removeKey("home_info") }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun dragsAreClampedAndColourSharesTheBrightness() {
        val home = CloudHome("30101 空调", "10201 调光灯", "10501 彩灯4")
        val (ac, dimmer, colour) = home.rows
        var a = home.open(ac)
        // The set temperature stays within 16..32 however far the drag goes.
        assertEquals(listOf(2 to 32), home.next(ac) { Touch.drag(a, 20f, -2000f) })
        assertEquals(listOf(2 to 16), home.next(ac) { Touch.drag(a, 20f, 2000f) })
        a = home.open(dimmer)
        assertEquals(listOf(3 to 48, 2 to 100), home.next(dimmer) { Touch.drag(a, 20f, -2000f) })
        // A colour lamp's brightness is even (a whole percent of 0..200), all of it red at first.
        a = home.open(colour)
        val red = home.next(colour) { Touch.drag(a, 20f, -77f) }.toMap()
        val light = red.getValue(2)
        assertTrue("$red", light > 0 && light % 2 == 0 && red[3] == 0 && red[4] == 0)
        assertEquals("${light / 2}%", text(a, R.id.paramLight))
        // Round the wheel: the three channels share that brightness.
        val mixed = home.next(colour) { Touch.drag(a, 90f, 20f) }.toMap()
        assertTrue("$mixed", (2..4).sumOf { mixed.getValue(it) } in light - 2..light && mixed.getValue(2) < light)
    }

    @Test
    fun reportsAreMergedIntoTheRowAndShownWhenAScreenOpens() {
        val home = CloudHome("30101 空调", "20101 窗帘", "60101 空气监测", "110101 电表")
        val (ac, curtain, monitor, kwh) = home.rows
        // KeepService subscribes to the home's topic in the background, and a report sent before
        // that is lost: the host repeats its first one until the row takes it.
        assertTrue(Screens.waitUntil { home.hostReports(ac, 1, 1); Screens.waitUntil(500) { home.param(ac, 1) == 1 } })
        for ((fn, fv) in listOf(3 to 1, 4 to 2, 2 to 26)) home.hostReports(ac, fn, fv)
        home.hostReports(monitor, 3, 12)
        home.hostReports(monitor, 6, 35)
        home.hostReports(kwh, 3, 1234)
        home.hostReports(kwh, 4, 560)
        // A curtain's position also gives its power: open is on, closed is off.
        home.hostReports(curtain, 2, 40)
        assertTrue(Screens.waitUntil { home.dao.load(curtain.id).power == 1 })
        home.hostReports(curtain, 2, 0)
        assertTrue(Screens.waitUntil { home.dao.load(curtain.id).power == 0 })
        // A report of type 2 is not a state.
        home.hostReports(curtain, 2, 70, type = 2)
        assertTrue(Screens.waitUntil { home.param(kwh, 4) == 560 && home.param(ac, 2) == 26 && home.param(monitor, 6) == 35 })
        assertEquals(0, home.param(curtain, 2))

        var a = home.open(ac)
        assertTrue(a.findViewById<CompoundButton>(R.id.airPower).isChecked)
        assertEquals(listOf("制热", "中速", "26"), listOf(R.id.paramModel, R.id.paramWind, R.id.paramTemp).map { text(a, it) })
        a = home.open(monitor)
        val cells = a.findViewById<GridView>(R.id.cellList).adapter
        assertEquals(listOf("--", "--", "0.12", "--", "--", "35"), (0..5).map { (cells.getItem(it) as AmBean).value })
        a = home.open(kwh)
        assertEquals(listOf("12.34", "560"), listOf(text(a, R.id.realAn), text(a, R.id.realPower)))
        a = home.open(curtain)
        assertEquals("0%", text(a, R.id.percent))
    }
}
