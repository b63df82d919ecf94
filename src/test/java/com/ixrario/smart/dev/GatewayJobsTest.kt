package com.ixrario.smart.dev

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Gateways, their sub-devices and groups, through the screens. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest {
    private val h = Home10

    @org.junit.After
    fun forget() = h.forget()

    /**
     * Finds the group tab's fragment among the activity's fragments. first throws if that tab was
     * never created, so the tab must be selected before this is called.
     */
    private fun group(a: Activity): View = (a as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
        .first { it is com.ixrario.smart.dev.ui.fragment.GatewayGroupFragment }.requireView()

    /**
     * Lists the gateways of h.home as JSON objects; the request body is only the home id.
     */
    private fun gateways() = h.api("home/gateway-list", "${h.home}").getAsJsonArray("result").map { it.asJsonObject }

    @Test
    fun gatewayAddConfigureDevicesAndGroupsUploadAndDelete() {
        val hub = h.hub()
        var list = h.open(hub, 5)
        h.click(list, R.id.navIcon)
        val add = Screens.next(list)
        h.type(add, R.id.deviceName, "网关一")
        h.click(add, R.id.navRight)
        // Saving before a room is chosen is refused with this toast, and the screen stays open.
        assertEquals("请选择所属房间", h.toast())
        h.click(add, R.id.updateRoom); h.pick(add) { h.selectRoom(it, 0) }
        // Address 0x50 comes back from the cloud as "80" below.
        h.click(add, R.id.updateAdr); h.hex(0x50)
        h.click(add, R.id.updateChannel); h.hex(1)
        h.click(add, R.id.navRight)
        assertTrue(Screens.waitUntil { add.isFinishing })
        // single fails unless exactly one gateway was created.
        val g = gateways().single()
        assertEquals(listOf("网关一", "客厅", "80", "81"), listOf("gatewayName", "roomName", "addr", "type").map { g.get(it).asString })

        // The list shows it; a tap opens its configuration.
        list = h.open(hub, 5)
        // The list is opened again so it loads the new gateway. A tap on its only row then opens
        // the configuration screen.
        val rv = list.findViewById<RecyclerView>(R.id.slideRecycler)
        assertTrue(Screens.waitUntil { rv.adapter!!.itemCount == 1 })
        h.rows(rv)[0].performClick()
        val config = Screens.next(list)

        // A DALI sub-device on the device tab.
        h.click(config, R.id.navIcon)
        val devAdd = Screens.next(config)
        val v = h.tab(devAdd, 0)
        h.type(v, R.id.deviceName, "灯带")
        h.click(v, R.id.updateModel); h.menu(0)
        h.click(v, R.id.updateRoom); h.pick(devAdd) { h.selectRoom(it, 1) }
        h.click(v, R.id.deviceIcon); h.pick(devAdd) { h.icon(it) }
        h.click(v, R.id.updateChannel); h.hex(12, 10)
        h.click(v, R.id.confirm)
        val d = h.local("灯带").single()
        // The sub-device takes the gateway's own address 0x50 and the channel 12 chosen on the
        // picker. Type 4 and brand 16 are what the model choice leaves in the row.
        assertEquals(listOf(4, 16, 0x50, 12), listOf(d.type, d.brand, d.addr, d.channel))
        assertEquals(g.get("id").asLong, d.gatewayId)

        // A group on the group tab.
        config.findViewById<TabLayout>(R.id.messageIndicator).getTabAt(1)!!.select(); Screens.idle()
        // With tab 1 selected just before, the add icon opens the group editor instead of the
        // device editor.
        h.click(config, R.id.navIcon)
        val grpAdd = Screens.next(config)
        assertEquals("GatewayGroupAddActivity", grpAdd.javaClass.simpleName)
        h.type(grpAdd, R.id.deviceName, "一组")
        h.click(grpAdd, R.id.updateModel); h.menu(1)
        h.click(grpAdd, R.id.updateRoom); h.pick(grpAdd) { h.selectRoom(it, 0) }
        h.click(grpAdd, R.id.deviceIcon); h.pick(grpAdd) { h.icon(it) }
        h.click(grpAdd, R.id.updateChannel); h.hex(3, 10)
        h.click(grpAdd, R.id.navRight)
        // The group is saved locally with type 6, which sets it apart from the sub-device's type
        // 4.
        assertEquals(6, h.local("一组").single().type)

        // Back on the configuration: the group's members go to the host and are tagged with the group.
        val again = Screens.launch(android.content.Intent(config.intent))
        again.findViewById<TabLayout>(R.id.messageIndicator).getTabAt(1)!!.select(); Screens.idle()
        val groups = group(again).findViewById<RecyclerView>(R.id.deviceList)
        // The row's menu icon opens the group's settings, where the members are picked.
        h.row(groups, "一组").findViewById<View>(R.id.deviceMenu).performClick()
        val set = Screens.next(again)
        h.click(set, R.id.updateDevices)
        h.pick(set) { c ->
            h.row(c.findViewById(R.id.deviceList), "灯带").performClick()
            h.click(c, R.id.navRight)
        }
        // The membership goes to the host as a host/down/message line carrying the hub's serial
        // and 6002.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host host/down/message") && it.contains(h.sn) && it.contains("6002") } })
        val grp = h.local("一组").single()
        // The member is tagged with the group's st and si joined by a hyphen. The group records
        // its member's channel, so channel 12 gives "[12]".
        assertTrue(Screens.waitUntil { h.local("灯带").single().configJson == "${grp.st}-${grp.si}" })
        assertEquals("[12]", grp.configJson)
        // Edit mode on the group tab deletes the group and frees its members.
        h.click(group(again), R.id.listEdit)
        // In edit mode a row tap selects the group and submit deletes it. The asserts below run
        // without waiting, so the group is gone and the member's configJson is back to null by the
        // time submit returns.
        h.row(groups, "一组").performClick()
        h.click(group(again), R.id.listSubmit)
        assertTrue(h.local("一组").isEmpty())
        assertEquals(null, h.local("灯带").single().configJson)

        // Upload: the gateway's devices reach the cloud and come back into the database.
        h.click(config, R.id.navRight)
        assertTrue(Screens.waitUntil { config.isFinishing })
        // Only cloud devices whose gatewayId matches this gateway are counted, with the ids
        // compared as JSON text.
        assertEquals(setOf("灯带"), h.cloud().filter { it.get("gatewayId").toString() == g.get("id").toString() }.map { it.get("deviceName").asString }.toSet())
        // A positive deviceId shows that the cloud's id was written back into the local row.
        assertTrue(h.local("灯带").single().deviceId!! > 0)

        // Delete: the cloud clears it and the local rows of its devices go.
        h.rows(rv)[0].findViewById<View>(R.id.listDelete).performClick()
        // rv belongs to the list opened earlier, which still shows the gateway. Confirming the
        // dialog starts the delete.
        h.clickDialog(R.id.confirmSure)
        // The wait ends only when both the cloud's gateway list and the local device rows are
        // empty.
        assertTrue(Screens.waitUntil { gateways().isEmpty() && h.local("灯带").isEmpty() })
        assertTrue(h.cloud().none { it.get("deviceName").asString == "灯带" })
    }

    @Test
    fun gatewayInfoDiscoversAndItsSettingsRenameAndDelete() {
        h.hub()
        // This gateway is made through the cloud directly with address 96. Its JSON is turned into
        // the GatewayItem extra that the info screen reads.
        val g = h.api("home/add-gateway", """{"homeId":${h.home},"roomId":${h.rooms[0]},"gatewayName":"网关二","type":81,"addr":96,"channel":1}""")
            .getAsJsonObject("result")
        val item = com.google.gson.Gson().fromJson(g, com.ixrario.smart.dev.api.response.GatewayItem::class.java)
        val info = Screens.launch(android.content.Intent(h.app, com.ixrario.smart.dev.ui.GatewayInfoActivity::class.java).putExtra("extra", item))
        h.click(info, R.id.discoveryDevice)
        // Discovery sends device/control/debug for the serial, carrying fv 240 and the gateway's
        // address 96.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host device/control/debug") && it.contains(h.sn) && it.contains("\"fv\":240,\"address\":96") } })
        // The countdown at its last second runs out: the wait ends, and the button adds again.
        info.javaClass.getDeclaredField("times").apply { isAccessible = true }.setInt(info, 1)
        // The countdown's private field is set to 1 by reflection, so the next tick ends the wait
        // without running the whole countdown; the 4000 ms limit leaves room for that tick.
        assertTrue(Screens.waitUntil(4_000) { h.text(info.window.decorView, R.id.discoveryDevice) == "添加" })
        assertEquals(View.GONE, info.findViewById<View>(R.id.waitTime).visibility)
        h.click(info, R.id.navIcon)
        val set = Screens.next(info)
        h.click(set, R.id.updateName); h.pick(set) { h.type(it, R.id.inputEdit, "网关改"); h.click(it, R.id.navRight) }
        assertTrue(Screens.waitUntil { gateways().single().get("gatewayName").asString == "网关改" })
        h.click(set, R.id.deviceDelete); h.clickDialog(R.id.confirmSure)
        assertTrue(Screens.waitUntil { gateways().isEmpty() && set.isFinishing })
    }

    @Test
    fun gatewayInfoTakesTheZigbeeDevicesAndPanelsTheHostReports() {
        h.hub()
        h.catalogue()
        val g = h.api("home/add-gateway", """{"homeId":${h.home},"roomId":${h.rooms[0]},"gatewayName":"网关三","type":81,"addr":97,"channel":1}""")
            .getAsJsonObject("result")
        val item = com.google.gson.Gson().fromJson(g, com.ixrario.smart.dev.api.response.GatewayItem::class.java)
        val info = Screens.launch(android.content.Intent(h.app, com.ixrario.smart.dev.ui.GatewayInfoActivity::class.java).putExtra("extra", item))
        val devices = info.findViewById<RecyclerView>(R.id.deviceList)
        val panels = info.findViewById<RecyclerView>(R.id.panelList)
        // The host reports on MQTT: a switch lamp at 20/01 and a panel at 30.
        val mq = org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:1883", "host" + System.nanoTime(),
            org.eclipse.paho.client.mqttv3.persist.MemoryPersistence())
        // Addresses show in hex in the names below. Address 32 (0x20) with channel 1 becomes
        // 开关灯2001, and the panel at 48 (0x30) becomes 面板30.
        val report = """{"time":"1","payload":[{"st":10100,"si":1,"brand":1,"address":32,"channel":1},{"st":2001,"si":2,"brand":0,"address":48,"channel":0}]}"""
        mq.connect()
        try {
            // Each poll republishes the report with QoS 0 and no retain, because a message sent
            // before the app subscribes is dropped. The loop ends when each list holds exactly one
            // row.
            assertTrue(Screens.waitUntil(15_000) {
                mq.publish("FMQ/SH-COMPANY/${h.sn}/UPLOAD/2006", report.toByteArray(), 0, false)
                Screens.idle(200)
                devices.adapter!!.itemCount == 1 && panels.adapter!!.itemCount == 1
            })
            // The same report again (brand 2): the switch's row is updated and still listed, not made twice.
            mq.publish("FMQ/SH-COMPANY/${h.sn}/UPLOAD/2006", report.replace("\"brand\":1", "\"brand\":2").toByteArray(), 0, false)
            // Only brand differs, so the existing row must be updated in place and the device
            // count stays at 1.
            assertTrue(Screens.waitUntil { h.local("开关灯2001").any { it.brand == 2 } })
            assertEquals(1, devices.adapter!!.itemCount)
        } finally {
            // The client is disconnected and closed in finally, so a failed assert does not leave
            // the broker connection open.
            mq.disconnect(); mq.close()
        }
        // The predicate is always false, so this call is only a bounded pause, and its result is
        // ignored.
        Screens.waitUntil(1500) { false }   // reports still on their way arrive before the panel is deleted
        val d = h.local("开关灯2001").single()
        // Type 5, this gateway's id and address 32 are what the switch entry of the report leaves
        // in the row.
        assertTrue(d.type == 5 && d.gatewayId == g.get("id").asLong && d.addr == 32)
        val panelDao = com.ixrario.smart.db.DbManager.getDaoSession(h.app).panelEntityDao
        // Panels are read straight from the DAO and filtered to this gateway.
        assertEquals(listOf("面板30"), panelDao.loadAll().filter { it.gatewayId == g.get("id").asLong }.map { it.panelName })
        // A panel not yet in the cloud is deleted locally.
        h.rows(panels)[0].findViewById<View>(R.id.listDelete).performClick()
        h.clickDialog(R.id.confirmSure)
        // No wait is used here, so the local delete is done by the time the dialog click returns.
        assertTrue(panelDao.loadAll().none { it.gatewayId == g.get("id").asLong })
        // Upload: the gateway's devices reach the cloud.
        h.click(info, R.id.navRight)
        // Matching on gatewayId ties the uploaded device to this gateway rather than to one left
        // by another test.
        assertTrue(Screens.waitUntil { h.cloud().any { it.get("deviceName").asString == "开关灯2001" && it.get("gatewayId").toString() == g.get("id").toString() } })
    }

    @Test
    fun gatewaySettingsBackUpTheHostsDataAndRecoverIt() {
        h.hub()
        val g = h.api("home/add-gateway", """{"homeId":${h.home},"roomId":${h.rooms[0]},"gatewayName":"网关四","type":81,"addr":98,"channel":1}""")
            .getAsJsonObject("result")
        val item = com.google.gson.Gson().fromJson(g, com.ixrario.smart.dev.api.response.GatewayItem::class.java)
        val info = Screens.launch(android.content.Intent(h.app, com.ixrario.smart.dev.ui.GatewayInfoActivity::class.java).putExtra("extra", item))
        h.click(info, R.id.navIcon)
        val set = Screens.next(info)
        // Backup asks the gateway (fn 3); the host's reply on …/UPLOAD/2007 is kept by the cloud.
        h.click(set, R.id.backData)
        // Backup sends device/control with fn 3, fv 0 and this gateway's address 98.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host device/control") && it.contains(h.sn) && it.contains("\"fn\":3,\"fv\":0,\"address\":98") } })
        val mq = org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:1883", "host" + System.nanoTime(),
            org.eclipse.paho.client.mqttv3.persist.MemoryPersistence())
        mq.connect()
        try {
            // Each outer poll republishes the reply and then waits up to 500 ms for the 备份成功
            // toast, so a reply lost before the app subscribed is simply sent again.
            assertTrue(Screens.waitUntil(15_000) {
                mq.publish("FMQ/SH-COMPANY/${h.sn}/UPLOAD/2007", """{"payload":"BACKUP-98"}""".toByteArray(), 0, false)
                Screens.waitUntil(500) { h.toast() == "备份成功" }
            })
        } finally {
            mq.disconnect(); mq.close()
        }
        // Recover hands the kept data back to the host.
        h.click(set, R.id.recover)
        // The recover call carries the payload kept from the backup reply.
        assertTrue(Screens.waitUntil { Screens.cloudLog.readLines().any { it.startsWith("host home/gateway-recover") && it.contains("BACKUP-98") } })
    }
}
