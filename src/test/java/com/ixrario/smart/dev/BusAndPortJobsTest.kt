/*
 * Tests the hub's bus-address, channel, sensor, serial-port and 485 screens on the shared Home10
 * home. Each test opens one hub screen and enters values through the hex and menu helpers. Where
 * the test covers it, the screen first refuses missing or bad input with a toast. The test then
 * waits until the matching command shows up in the cloud log, filtered to this host's serial
 * number. The last test acts as the host itself and answers over MQTT.
 */
package com.ixrario.smart.dev

import android.widget.AdapterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bus address and channel, sensors, serial ports and 485 commands. */
@RunWith(RobolectricTestRunner::class)
class BusAndPortJobsTest {
    /**
     * One home is shared by every test, so its state is dropped after each one.
     */
    private val h = Home10

    @org.junit.After
    fun forget() = h.forget()

    /** The host commands the cloud stand-in logged for this home's host, newest last. */
    private fun hostCmds(kind: String) = Screens.cloudLog.readLines().filter { it.startsWith("host $kind ") && it.contains(h.sn) }

    @Test
    fun changeAddressLocatesAndRefusesTheSameAddress() {
        val hub = h.hub()
        val screen = h.open(hub, 2, bottom = true)
        h.click(screen, R.id.selectOld); h.hex(0x21)
        h.click(screen, R.id.selectNew); h.hex(0x21)
        h.click(screen, R.id.confirmSure)
        // Equal old and new addresses are refused before anything is sent.
        assertEquals("原地址和新地址相同", h.toast())
        h.click(screen, R.id.selectNew); h.hex(0x22)
        h.answered { h.click(screen, R.id.confirmSure) }
        // The old address becomes the high byte and the new one the low byte: 0x21 * 256 + 0x22 =
        // 8448 + 34 = 8482.
        assertTrue(Screens.waitUntil { hostCmds("home/host/cmd").any { it.contains("\"change-location\":\"${0x21 * 256 + 0x22}\"") } })
        h.answered { h.click(screen, R.id.location) }
        assertTrue(Screens.waitUntil { hostCmds("home/host/cmd").any { it.contains("\"location\":\"open\"") } })
    }

    @Test
    fun changeChannelTakesTheCurtainBrandAndSendsTheCommand() {
        val hub = h.hub()
        h.catalogue()
        val screen = h.open(hub, 3, bottom = true)
        h.click(screen, R.id.confirm)
        assertEquals("请设置品牌ID", h.toast())
        // ProductTypeActivity lists the curtain types and their products.
        h.click(screen, R.id.updateBrand)
        h.pick(screen) { p ->
            val list = p.findViewById<android.widget.ListView>(R.id.productList)
            // The outer list has one row per curtain type. The inner product list of row 1, the
            // second type, is clicked at item 0, which fills the brand id checked next.
            assertEquals(2, list.adapter.count)
            list.adapter.getView(1, null, list).findViewById<AdapterView<*>>(R.id.productList).performItemClick(null, 0, 0)
        }
        assertEquals("20300", h.text(screen.window.decorView, R.id.brandId))
        h.click(screen, R.id.updateAdr); h.hex(0x31)
        h.click(screen, R.id.updateChannel); h.hex(4)
        h.answered { h.click(screen, R.id.confirm) }
        // The channel command goes out with st 99 and carries the brand id picked above.
        assertTrue(Screens.waitUntil { hostCmds("device/control").any { it.contains("\"st\":99") && it.contains("20300") } })
    }

    @Test
    fun sensorValuesGoToTheSensorAtItsAddress() {
        val hub = h.hub()
        val screen = h.open(hub, 4, bottom = true)
        h.click(screen, R.id.btnSearch)
        assertEquals("请输入设备地址", h.toast())
        h.click(screen, R.id.updateAddress); h.hex(0x15)
        h.click(screen, R.id.updateVibe); h.answered { h.menu(0) }
        // The address 0x15 is sent as si 21. Vibration setting uses fn 1, with menu item 0 sent as
        // fv 1.
        assertTrue(Screens.waitUntil { hostCmds("device/control").any { it.contains("\"st\":98") && it.contains("\"si\":21,\"fn\":1,\"fv\":1") } })
        h.answered { h.click(screen, R.id.btnSearch) }
        // Searching the same sensor sends fn 0 with st 98.
        assertTrue(Screens.waitUntil { hostCmds("device/control").any { it.contains("\"st\":98") && it.contains("\"si\":21,\"fn\":0") } })
    }

    @Test
    fun portsAreSavedPerHomeAndUploaded() {
        val hub = h.hub()
        val screen = h.open(hub, 5, bottom = true)
        h.click(screen, R.id.selectBaudRate); h.menu(6)
        // Picking menu item 6 stores 115200 locally at once, under a key made of homeId and the
        // home number.
        assertTrue(com.ixrario.smart.dev.utils.SPUtils.getInstance().getString("homeId${h.home}")!!.contains("115200"))
        h.click(screen, R.id.navRight)
        assertTrue(Screens.waitUntil { screen.isFinishing })
        // Only after navRight closes the screen is the setting expected on the server.
        val cfg = h.api("home/port/get-config", "${h.home}").getAsJsonObject("result")
        assertTrue(cfg.toString(), cfg.get("portConfig").asString.contains("115200"))
    }

    @Test
    fun send485TakesAPortAndEvenHexBytes() {
        val hub = h.hub()
        val screen = h.open(hub, 8, bottom = true)
        val keys = screen.findViewById<AdapterView<*>>(R.id.keyList)
        h.click(screen, R.id.confirm)
        assertEquals("请选择485端口", h.toast())
        h.click(screen, R.id.selectPort); h.menu(1)
        // The key list position is the hex digit, so these clicks key A, 0 and 3. That is an odd
        // count of three digits, which is refused.
        for (k in listOf(0xA, 0, 3)) keys.performItemClick(null, k, 0)
        h.click(screen, R.id.confirm)
        assertEquals("485指令长度必须为偶数", h.toast())
        keys.performItemClick(null, 0xF, 0)
        h.answered { h.click(screen, R.id.confirm) }
        // With F added, the logged code485 must read 2A03F.
        assertTrue(Screens.waitUntil { hostCmds("home/host/cmd").any { it.contains("\"code485\":\"2A03F\"") } })
    }

    @Test
    fun locateFillsTheOldAddressFromTheHostsMqttAnswer() {
        val hub = h.hub()
        val screen = h.open(hub, 2, bottom = true)
        h.answered { h.click(screen, R.id.location) }
        // The host answers on MQTT, as it would: the located device's address becomes the old address.
        val mq = org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:1883", "host" + System.nanoTime(),
            org.eclipse.paho.client.mqttv3.persist.MemoryPersistence())
        mq.connect()
        try {
            // The message is published at QoS 0 and not retained, so one sent before the app
            // subscribes is lost. It is therefore republished on every poll until the screen shows
            // 43 as hex 2B, or 15 seconds pass.
            assertTrue(Screens.waitUntil(15_000) {
                mq.publish("FMQ/SH-COMPANY/${h.sn}/UPLOAD/1008", """{"time":"1","payload":{"brand":1,"address":43,"channel":2}}""".toByteArray(), 0, false)
                Screens.idle(200)
                h.text(screen.window.decorView, R.id.oldAddress) == "2B"
            })
        } finally {
            // Runs whether the wait succeeds or throws, so the client is always disconnected and
            // closed.
            mq.disconnect(); mq.close()
        }
    }
}
