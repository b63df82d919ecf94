/*
 * Checks the HomeDbUtils queries against the app's greenDAO database: rows are inserted through
 * the DAOs, and each query's result is then compared with what is expected. Every test starts with
 * all tables emptied. Rows marked -1, or rows of another home, are expected to be left out of the
 * per-home lists.
 */
package com.ixrario.smart.dev

import org.robolectric.RuntimeEnvironment
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.PanelJsonEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.utils.HomeDbUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeDbUtilsTest {
    /**
     * Fetched on every use, so each call works through the session that DbManager returns at that
     * moment.
     */
    private val session get() = DbManager.getDaoSession(RuntimeEnvironment.getApplication())

    /**
     * Empties every table before each test, so rows from an earlier test cannot appear in a
     * result.
     */
    @Before
    fun clear() = session.allDaos.forEach { it.deleteAll() }

    /**
     * Every device has homeId 7 and type 1. Its name is d followed by its id, which the lookup by
     * deviceId below checks.
     */
    private fun device(deviceId: Long, roomId: Long, si: Int, flag: Int) = DeviceEntity().apply {
        this.deviceId = deviceId; homeId = 7; this.roomId = roomId; name = "d$deviceId"; type = 1; this.si = si; this.flag = flag
    }

    @Test
    fun roomsGroupUnderTheirFloorAndSkipSoftDeleted() {
        // 书房, whose last argument is -1, and the room of home 8 must not appear. 卧室 is expected
        // before 客厅 even though it was inserted after it.
        session.roomEntityDao.insertInTx(
            RoomEntity(null, 1, 7, 1, 0, "1F", null, 0, null, 0, false, 0),
            RoomEntity(null, 2, 7, 2, 1, "客厅", null, 1, "1F", 2, false, 0),
            RoomEntity(null, 3, 7, 3, 1, "卧室", null, 1, "1F", 1, false, 0),
            RoomEntity(null, 4, 7, 4, 1, "书房", null, 1, "1F", 0, false, -1),
            RoomEntity(null, 5, 8, 5, 0, "other home", null, 0, null, 0, false, 0)
        )
        val floors = HomeDbUtils.getFloorRoomData(session.roomEntityDao, 7)
        assertEquals(listOf("1F"), floors.map { it.name })
        assertEquals(listOf("卧室", "客厅"), floors[0].rooms.map { it.name })
        assertEquals(listOf("卧室", "客厅"), HomeDbUtils.getFloorRooms(session.roomEntityDao, 7, 1).map { it.name })
    }

    @Test
    fun devicesOfAHomeAndRoomLeaveOutSoftDeletedRows() {
        session.deviceEntityDao.insertInTx(device(1, 2, 10, 0), device(2, 2, 11, 0), device(3, 3, 12, 0), device(4, 2, 13, -1))
        // Device 4 is marked -1 and is left out; the other three come back in the reverse order of
        // their ids.
        assertEquals(listOf(3L, 2L, 1L), HomeDbUtils.getHomeDevice(session.deviceEntityDao, 7, 1).map { it.deviceId })
        assertEquals(setOf(1L, 2L), HomeDbUtils.getHomeRoomDevice(session.deviceEntityDao, 7, 2, 1).map { it.deviceId }.toSet())
        // The lookup by deviceId still returns device 4, so rows marked -1 are only hidden from
        // the home and room lists.
        assertEquals("d4", HomeDbUtils.getDeviceByDeviceId(session.deviceEntityDao, 4)?.name)
    }

    @Test
    fun scenesAndPanelsAreReadPerHome() {
        // The scene of home 9 must not appear in home 7's list.
        session.sceneEntityDao.saveInTx(SceneEntity(11, 7, 0, "{\"sceneId\":11}"), SceneEntity(12, 9, 1, "{}"))
        session.panelJsonEntityDao.saveInTx(PanelJsonEntity(21, 7, 0, "[1]"), PanelJsonEntity(22, 7, 0, "[2]"))
        assertEquals(listOf("{\"sceneId\":11}"), HomeDbUtils.getHomeScenes(session.sceneEntityDao, 7).map { it.sceneData })
        // Sorted before comparing, because the order of the two panels is not asserted.
        assertEquals(listOf("[1]", "[2]"), HomeDbUtils.getHomePanels(session.panelJsonEntityDao, 7).map { it.jsonData }.sorted())
    }
}
