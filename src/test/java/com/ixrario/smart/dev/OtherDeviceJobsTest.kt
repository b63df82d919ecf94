/*
 * Drives a test home's other-device list through its screens: adding KNX, 485 and 232 devices,
 * changing them on their settings screens, marking devices deleted and uploading. Each step is
 * checked against the stored local row (type, configJson, si or flag) or against the device names
 * read back from the cloud after upload. h.forget() runs after each test.
 */
package com.ixrario.smart.dev

import android.app.Activity
import android.widget.AdapterView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** KNX, 485 and 232 devices, uploaded and read back, through the screens. */
@RunWith(RobolectricTestRunner::class)
class OtherDeviceJobsTest {
    private val h = Home10

    @org.junit.After
    fun forget() = h.forget()

    @Test
    fun knxAnd485DevicesAreAddedConfiguredUploadedAndReadBack() {
        val hub = h.hub(h.dev("旧KNX", 0, 9, ""","deviceType":1"""))
        h.catalogue()
        val list = h.open(hub, 6)
        // Before anything is added, the list holds only the device created with the hub.
        assertEquals(listOf("旧KNX"), h.names(list.findViewById<RecyclerView>(R.id.deviceList)))

        // A KNX dimmer: its parameters come from the cloud; the brightness gets group addresses.
        h.click(list, R.id.navIcon); h.menu(0)
        val knx = Screens.next(list)
        h.click(knx, R.id.deviceIcon); h.pick(knx) { h.icon(it) }
        h.type(knx, R.id.deviceName, "KNX调光")
        h.click(knx, R.id.updateRoom); h.pick(knx) { h.selectRoom(it, 0) }
        h.click(knx, R.id.updateModel); h.pick(knx) { h.product(it, 0, "IX-D02") }
        val configs = knx.findViewById<ListView>(R.id.configList)
        // The test waits for three parameter rows. Row 1, the second of them, opens the
        // group-address editor that the pick below fills in.
        assertTrue(Screens.waitUntil { configs.adapter.count == 3 })
        configs.performItemClick(null, 1, 0)
        h.pick(knx) { c ->
            for ((id, v) in listOf(R.id.controlAdr1 to "1", R.id.controlAdr2 to "2", R.id.controlAdr3 to "3",
                    R.id.stateAdr1 to "1", R.id.stateAdr2 to "2", R.id.stateAdr3 to "4")) h.type(c, id, v)
            h.click(c, R.id.selectType); h.menu(4)
            h.click(c, R.id.selectScale); h.menu(1)
            h.click(c, R.id.navRight)
        }
        h.click(knx, R.id.navRight)
        val k = h.local("KNX调光").single()
        assertEquals(1, k.type)
        // The 4 and 1 given to the type and scale menus come back as knxType 4 and scale 1. The
        // six typed fields become two three-part address arrays.
        assertTrue(k.configJson, k.configJson.contains("\"controlAddress\":[1,2,3],\"backAddress\":[1,2,4],\"knxType\":4,\"scale\":1"))

        // A 485 device on port 2.
        h.click(list, R.id.navIcon); h.menu(1)
        val d485 = Screens.next(list)
        h.click(d485, R.id.deviceIcon); h.pick(d485) { h.icon(it) }
        h.type(d485, R.id.deviceName, "485空调")
        h.click(d485, R.id.updateRoom); h.pick(d485) { h.selectRoom(it, 1) }
        h.click(d485, R.id.updateModel); h.pick(d485) { h.product(it, 2, "VRV-KNX") }
        h.click(d485, R.id.updatePort); h.menu(1)
        h.click(d485, R.id.updateAdr); h.hex(0x0B)
        h.click(d485, R.id.updateChannel); h.hex(2)
        h.click(d485, R.id.navRight)
        val r = h.local("485空调").single()
        assertEquals(2, r.type)
        // 0x0B is stored as address 11. The 1 given to the port menu comes back as port 2.
        assertEquals("{\"port\":2,\"address\":11,\"channel\":2}", r.configJson)

        // A 232 device on port 1.
        h.click(list, R.id.navIcon); h.menu(2)
        val d232 = Screens.next(list)
        h.click(d232, R.id.deviceIcon); h.pick(d232) { h.icon(it) }
        h.type(d232, R.id.deviceName, "232投影")
        h.click(d232, R.id.updateRoom); h.pick(d232) { h.selectRoom(it, 0) }
        h.click(d232, R.id.navRight)
        // Saving is refused until a product and then a port are chosen, each with its own toast.
        // single() below shows that only the third save created a row.
        assertEquals("请选择产品类型", h.toast())
        h.click(d232, R.id.updateModel); h.pick(d232) { h.product(it, 0, "IX-L01") }
        h.click(d232, R.id.navRight)
        assertEquals("请选择端口号", h.toast())
        h.click(d232, R.id.updatePort); h.menu(0)
        h.click(d232, R.id.navRight)
        assertEquals(3, h.local("232投影").single().type)

        // Delete the old one (flag -1), upload, and read the cloud's list back.
        h.click(list, R.id.listEdit)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        h.click(list, R.id.allDevices)
        h.row(rv, "旧KNX").performClick()
        h.click(list, R.id.listDel); h.clickDialog(R.id.confirmSure)
        // Deleting keeps the local row and sets its flag to -1, since single() still finds it.
        assertEquals(-1, h.local("旧KNX").single().flag)
        h.click(list, R.id.navRight)
        // Upload finishes the list screen. Afterwards the cloud holds only the three new devices,
        // not the flagged one, and the KNX row has a positive deviceId.
        assertTrue(Screens.waitUntil { list.isFinishing })
        assertEquals(setOf("KNX调光", "485空调", "232投影"), h.cloud().map { it.get("deviceName").asString }.toSet())
        assertTrue(h.local("KNX调光").single().deviceId!! > 0)
    }

    @Test
    fun a485DevicesSettingsChangeItsPortAndDeleteIt() {
        val hub = h.hub(h.dev("485新风", 0, 0, ""","deviceType":2,"configJson":"{\"port\":1,\"address\":5,\"channel\":1}""""))
        val list = h.open(hub, 6)
        h.row(list.findViewById(R.id.deviceList), "485新风").findViewById<android.view.View>(R.id.deviceMenu).performClick()
        val set = Screens.next(list)
        assertEquals("Device485SetActivity", set.javaClass.simpleName)
        assertEquals("1", h.text(set.window.decorView, R.id.portNo))
        h.click(set, R.id.updatePort); h.menu(2)
        // The port choice is written to the local configJson at once, with no save step, and
        // address and channel keep their values; 2 gives port 3.
        assertEquals("{\"port\":3,\"address\":5,\"channel\":1}", h.local("485新风").single().configJson)
        // An SI too large for an int is refused; the stored one stays.
        val si = h.local("485新风").single().si
        h.click(set, R.id.updateSi); h.pick(set) { h.type(it, R.id.inputEdit, "99999999999"); h.click(it, R.id.navRight) }
        assertEquals(si, h.local("485新风").single().si)
        h.click(set, R.id.deviceDelete); h.clickDialog(R.id.confirmSure)
        assertEquals(-1, h.local("485新风").single().flag)
    }

    @Test
    fun knxSettingsEditAGroupAddressAndA232sSettingsItsPortAndSi() {
        val hub = h.hub(h.dev("KNX灯", 0, 0, ""","deviceType":1,"configJson":"[{\"fn\":2,\"name\":\"亮度\",\"type\":2,\"controlAddress\":[0,0,0],\"backAddress\":[0,0,0]}]""""),
            h.dev("232投影", 0, 0, ""","deviceType":3,"configJson":"{\"port\":1,\"address\":0,\"channel\":0}""""))
        val list = h.open(hub, 6)
        val rv = list.findViewById<RecyclerView>(R.id.deviceList)
        h.row(rv, "KNX灯").findViewById<android.view.View>(R.id.deviceMenu).performClick()
        val knx = Screens.next(list)
        assertEquals("KnxDeviceSetActivity", knx.javaClass.simpleName)
        val configs = knx.findViewById<ListView>(R.id.configList)
        // The stored configJson has one parameter, so the list has one row. Its addresses start as
        // [0,0,0].
        assertEquals(1, configs.adapter.count)
        configs.performItemClick(null, 0, 0)
        h.pick(knx) { c ->
            for ((id, v) in listOf(R.id.controlAdr1 to "1", R.id.controlAdr2 to "1", R.id.controlAdr3 to "7",
                    R.id.stateAdr1 to "1", R.id.stateAdr2 to "1", R.id.stateAdr3 to "8")) h.type(c, id, v)
            h.click(c, R.id.selectType); h.menu(4)
            h.click(c, R.id.selectScale); h.menu(1)
            h.click(c, R.id.navRight)
        }
        val k = h.local("KNX灯").single().configJson
        // Only the addresses are checked; the typed values replace the stored zeros.
        assertTrue(k, k.contains("\"controlAddress\":[1,1,7],\"backAddress\":[1,1,8]"))

        h.row(rv, "232投影").findViewById<android.view.View>(R.id.deviceMenu).performClick()
        val set = Screens.next(list)
        assertEquals("Device232SetActivity", set.javaClass.simpleName)
        h.click(set, R.id.updatePort); h.menu(1)
        h.click(set, R.id.updateSi); h.pick(set) { h.type(it, R.id.inputEdit, "99999999999"); h.click(it, R.id.navRight) }
        // After the refused SI, a second attempt with 77 is stored.
        assertEquals("请输入设备SI", h.toast())
        h.click(set, R.id.updateSi); h.pick(set) { h.type(it, R.id.inputEdit, "77"); h.click(it, R.id.navRight) }
        val d = h.local("232投影").single()
        // The 1 given to the port menu becomes port 2, address and channel keep their stored
        // zeros, and si takes the typed 77.
        assertEquals(listOf("{\"port\":2,\"address\":0,\"channel\":0}", "77"), listOf(d.configJson, d.si.toString()))
    }

    @Test
    fun uploadWithNoOtherDevicesLeftClearsTheCloudsOnes() {
        val hub = h.hub(h.dev("灯", 0, 1))
        // Another phone put a KNX device in the cloud; this one has none.
        h.api("home/upload/devices", "[" + h.dev("云KNX", 0, 2, ""","deviceType":1""").replace("HOME", "${h.home}").replace("R0", "${h.rooms[0]}") + "]")
        val list = h.open(hub, 6)
        h.click(list, R.id.navRight)
        // Upload raises a confirm dialog here. After it is confirmed, the cloud holds only the
        // local 灯, so the cloud-only KNX device is gone.
        h.answered { h.clickDialog(R.id.confirmSure) }
        assertEquals(listOf("灯"), h.cloud().map { it.get("deviceName").asString })
    }
}
