/*
 * Reads and writes the local greenDAO tables for rooms, devices, panels, scenes and product types,
 * scoped by home id and sometimes by gateway or room. The object keeps no state, and each method
 * takes the DAOs it needs as arguments. The save methods replace data: they first delete every row
 * of the home or gateway, then write the new list in one transaction. Room and device saves also
 * drop duplicate ids and pass the largest node or si to IncreaseId. Most reads keep only Flag 0
 * rows and copy the results into new lists, and two of them build a two-level tree through a map
 * keyed by parent.
 */
package com.ixrario.smart.dev.utils

import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.PanelEntityDao
import com.ixrario.smart.db.dao.PanelJsonEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.dao.SceneEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.PanelEntity
import com.ixrario.smart.db.entity.PanelJsonEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.api.request.UploadRoomData
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.FloorRoom

object HomeDbUtils {
    /**
     * Deletes every room and every device whose HomeId equals homeId, whatever their Flag, in two
     * separate delete statements. Entities already loaded stay in each DAO's identity scope,
     * because the deletes do not detach them.
     */
    fun deleteHomeData(roomEntityDao: RoomEntityDao, deviceEntityDao: DeviceEntityDao, homeId: Long) {
        roomEntityDao.queryBuilder().let {
            it.where(RoomEntityDao.Properties.HomeId.eq(homeId))
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }

        deviceEntityDao.queryBuilder().let {
            it.where(DeviceEntityDao.Properties.HomeId.eq(homeId))
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Replaces all rooms of the home with the given list. The delete runs first, so an empty list
     * leaves the home with no rooms at all.
     */
    fun saveRoomData(roomEntityDao: RoomEntityDao, homeId: Long, rooms: List<RoomBean>) {
        roomEntityDao.queryBuilder().let {
            it.where(RoomEntityDao.Properties.HomeId.eq(homeId))
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }
        val roomList = ArrayList<RoomEntity>()
        val ids = HashSet<Long>()
        var maxNode = 0L
        rooms.forEach {
            // Only the first occurrence of each roomId is kept. For example, roomIds 1, 2, 1 with
            // nodes 3, 7, 9 save rooms 1 and 2, and maxNode ends at 7, because the node of a
            // skipped duplicate is never read.
            if (!ids.contains(it.roomId)) {
                ids.add(it.roomId)
                maxNode = maxOf(maxNode, it.node)
                roomList.add(it.getRoomEntity())
            }
        }
        // saveInTx writes the whole list in one transaction, inserting or updating each entity by
        // its key.
        roomEntityDao.saveInTx(roomList)
        // maxNode starts at 0, so an empty list, or one with only negative nodes, passes 0 to
        // IncreaseId.recentNode.
        IncreaseId.recentNode(maxNode)
    }

    /**
     * Works like saveRoomData but for devices. Rows are deduplicated by deviceId, and the largest
     * si among the kept devices goes to IncreaseId.recentSi, or 0 when the list is empty.
     */
    fun saveDeviceData(deviceEntityDao: DeviceEntityDao, homeId: Long, devices: List<HomeDeviceInfo>) {
        deviceEntityDao.queryBuilder().let {
            it.where(DeviceEntityDao.Properties.HomeId.eq(homeId))
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }

        val deviceList = ArrayList<DeviceEntity>()
        val ids = HashSet<Long>()
        var maxSi = 0
        devices.forEach {
            if (!ids.contains(it.deviceId)) {
                ids.add(it.deviceId)
                deviceList.add(it.deviceEntity)
                maxSi = maxOf(maxSi, it.si)
            }
        }
        deviceEntityDao.saveInTx(deviceList)
        IncreaseId.recentSi(maxSi)
    }

    /**
     * Builds the home's floor-to-room tree from Flag 0 rooms. Each row of type 0 becomes a
     * FloorRoom. Every other row, whatever its type, is grouped under its parentNode and attached
     * to the floor whose node matches.
     */
    fun getFloorRoomData(roomEntityDao: RoomEntityDao, homeId: Long): ArrayList<FloorRoom> {
        val tempMap = HashMap<Long, ArrayList<RoomEntity>>() // <ParentNode, ArrayList<RoomEntity>>
        val floors = ArrayList<FloorRoom>()
        roomEntityDao.queryBuilder().let {
            it.where(
                RoomEntityDao.Properties.HomeId.eq(homeId),
                RoomEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(RoomEntityDao.Properties.SortIndex)
            // Rows come back in ascending SortIndex, so floors and each floor's room list keep
            // that order. A room listed before its floor is still attached, because attaching
            // happens only after this loop ends.
            it.list()?.forEach { room ->
                if (room.type == 0) {
                    floors.add(
                        FloorRoom(
                            room.id.toLong(),
                            room.roomId,
                            room.node,
                            room.name,
                            ArrayList()
                        )
                    )
                } else {
                    // Groups non-floor rows by parentNode. For example, two rooms with parentNode
                    // 5 end up in one list under key 5.
                    if (tempMap.containsKey(room.parentNode)) {
                        tempMap[room.parentNode]?.add(room)
                    } else {
                        tempMap[room.parentNode] = arrayListOf(room)
                    }
                }
            }

            // A floor with node 5 receives the list stored under key 5. Rooms whose parentNode
            // matches no floor's node are left out of the result.
            floors.forEach { floor ->
                if (tempMap.containsKey(floor.node)) {
                    tempMap[floor.node]?.let {
                        floor.rooms.addAll(it)
                    }
                }
            }
        }
        return floors
    }

    /**
     * Collects every room of the home with no Flag filter, converts each row to a RoomBean and
     * wraps them with the homeId.
     */
    fun getUploadRooms(roomEntityDao: RoomEntityDao, homeId: Long): UploadRoomData {
        val data = ArrayList<RoomBean>()
        roomEntityDao.queryBuilder().let {
            it.where(RoomEntityDao.Properties.HomeId.eq(homeId))
            it.list()?.forEach { room ->
                data.add(RoomBean(room))
            }
        }
        return UploadRoomData(homeId, data)
    }

    /**
     * Returns every device of the home converted to HomeDeviceInfo, including rows with any Flag
     * value.
     */
    fun getUploadDevices(deviceEntityDao: DeviceEntityDao, homeId: Long): ArrayList<HomeDeviceInfo> {
        val data = ArrayList<HomeDeviceInfo>()
        deviceEntityDao.queryBuilder().let {
            it.where(DeviceEntityDao.Properties.HomeId.eq(homeId))
            it.list()?.forEach { device ->
                data.add(HomeDeviceInfo(device))
            }
        }
        return data
    }

    /**
     * Looks up a room by roomId alone, with no home or Flag filter. unique returns null when no
     * row matches and throws when more than one does.
     */
    fun getRoomByRoomId(
        roomEntityDao: RoomEntityDao,
        roomId: Long,
    ): RoomEntity? {
        return roomEntityDao.queryBuilder().let {
            it.where(RoomEntityDao.Properties.RoomId.eq(roomId))
            it.unique()
        }
    }

    /**
     * Same lookup by deviceId: null when absent, an exception when the deviceId appears on more
     * than one row.
     */
    fun getDeviceByDeviceId(deviceEntityDao: DeviceEntityDao, deviceId: Long): DeviceEntity? {
        return deviceEntityDao.queryBuilder().let {
            it.where(DeviceEntityDao.Properties.DeviceId.eq(deviceId))
            it.unique()
        }
    }

    /**
     * Returns how many Flag 0 devices in the home share this address, channel, brand and st;
     * callers treat a count above 0 as "exists". Two matching rows return 2, not 1.
     */
    fun deviceExistByAdrChannel(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        adr: Int,
        channel: Int,
        brand: Int,
        st: Int
    ): Long {
        return deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Addr.eq(adr),
                DeviceEntityDao.Properties.Channel.eq(channel),
                DeviceEntityDao.Properties.Brand.eq(brand),
                DeviceEntityDao.Properties.St.eq(st),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.count()
        }
    }

    /**
     * Returns the home's Flag 0 devices of one type, newest si first.
     */
    fun getHomeDevice(deviceEntityDao: DeviceEntityDao, homeId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Overload that takes a set of types. It uses ascending SortIndex order instead of descending
     * si.
     */
    fun getHomeDevice(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        type: HashSet<Int>
    ): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.`in`(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(DeviceEntityDao.Properties.SortIndex)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Room-scoped version of the set overload, with the same ascending SortIndex order.
     */
    fun getHomeRoomDevice(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        roomId: Long,
        type: HashSet<Int>
    ): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.RoomId.eq(roomId),
                DeviceEntityDao.Properties.Type.`in`(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(DeviceEntityDao.Properties.SortIndex)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Room-scoped version of the single-type query, ordered by si descending.
     */
    fun getHomeRoomDevice(deviceEntityDao: DeviceEntityDao, homeId: Long, roomId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.RoomId.eq(roomId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Orders by SortIndex ascending first, then breaks ties by St descending and then si
     * descending. For example, two devices with SortIndex 1 and St 3 and 5 come back as St 5
     * first.
     */
    fun getHomeRoomDeviceSort(deviceEntityDao: DeviceEntityDao, homeId: Long, roomId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.RoomId.eq(roomId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(DeviceEntityDao.Properties.SortIndex)
            it.orderDesc(DeviceEntityDao.Properties.St)
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Returns only type 0 rows, the same rows getFloorRoomData turns into FloorRoom entries.
     */
    fun getFloorList(roomEntityDao: RoomEntityDao, homeId: Long): ArrayList<RoomEntity> {
        val floors = ArrayList<RoomEntity>()
        roomEntityDao.queryBuilder().let {
            it.where(
                RoomEntityDao.Properties.HomeId.eq(homeId),
                RoomEntityDao.Properties.Type.eq(0),
                RoomEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(RoomEntityDao.Properties.SortIndex)
            it.list()?.let { list ->
                floors.addAll(list)
            }
        }
        return floors
    }

    /**
     * Returns type 1 rooms under one floor node. Unlike getFloorRoomData, which attaches any
     * non-zero type, rows of other non-zero types are left out.
     */
    fun getFloorRooms(roomEntityDao: RoomEntityDao, homeId: Long, node: Long): ArrayList<RoomEntity> {
        val rooms = ArrayList<RoomEntity>()
        roomEntityDao.queryBuilder().let {
            it.where(
                RoomEntityDao.Properties.HomeId.eq(homeId),
                RoomEntityDao.Properties.Type.eq(1),
                RoomEntityDao.Properties.ParentNode.eq(node),
                RoomEntityDao.Properties.Flag.eq(0)
            )
            it.orderAsc(RoomEntityDao.Properties.SortIndex)
            it.list()?.let { list ->
                rooms.addAll(list)
            }
        }
        return rooms
    }

    /**
     * Builds a product type tree from every stored row. Rows with parentId above 0 become
     * children; all others become roots.
     */
    fun getProductTypeData(productTypeEntityDao: ProductTypeEntityDao): ArrayList<ProductTypeNode> {
        val tempMap = HashMap<Long, ArrayList<ProductTypeNode>>() // <ParentId, ArrayList<ProductTypeNode>>
        val types = ArrayList<ProductTypeNode>()

        // loadAll has no sort order, so roots and children follow the order in which the rows
        // load.
        productTypeEntityDao.loadAll()?.forEach {
            val node = ProductTypeNode(it.typeId, it.parentId, it.typeName, it.typeCode, it.typeSt, it.intro, ArrayList())
            // A parentId of 0 or below marks a root. For example, a row with parentId 0 and id 10
            // is a root, and a row with parentId 10 becomes its child.
            if (it.parentId > 0) {
                if (tempMap.containsKey(it.parentId)) {
                    tempMap[it.parentId]?.add(node)
                } else {
                    tempMap[it.parentId] = arrayListOf(node)
                }
            } else {
                types.add(node)
            }
        }

        // Only roots are matched against the map. A node whose parent is itself a child is
        // therefore attached nowhere and is missing from the result.
        types.forEach { node ->
            if (tempMap.containsKey(node.id)) {
                tempMap[node.id]?.let {
                    node.children?.addAll(it)
                }
            }
        }

        return types
    }

    // 任务排期
    fun getHomeTaskDevice(deviceEntityDao: DeviceEntityDao, homeId: Long): ArrayList<DeviceEntity> {
        // Returns the home's Flag 0 devices whose St is below 60000 or above 69999, so St values
        // from 60000 through 69999 are left out. St 59999 and 70000 are kept, and a null St fails
        // both SQL comparisons and is left out too.
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Flag.eq(0),
                it.or(
                    DeviceEntityDao.Properties.St.lt(60000),
                    DeviceEntityDao.Properties.St.gt(69999)
                )
            )
            // Sorts by RoomId first, then by TypeId, SortIndex and si, all ascending, so the
            // devices of one room come out next to each other.
            it.orderAsc(
                DeviceEntityDao.Properties.RoomId,
                DeviceEntityDao.Properties.TypeId,
                DeviceEntityDao.Properties.SortIndex,
                DeviceEntityDao.Properties.Si
            )
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Deletes every device of this home and gateway, whatever its Flag, and then saves the given
     * entities as they are; it does not set their HomeId or GatewayId.
     */
    @Deprecated(message = "废弃")
    fun saveGatewayDeviceData(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewatId: Long,
        devices: List<DeviceEntity>
    ) {
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.GatewayId.eq(gatewatId)
            )
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }

        deviceEntityDao.saveInTx(devices)
    }

    /**
     * Returns the gateway's Flag 0 devices with no ordering, as the list greenDAO gives back.
     */
    fun getGatewayDeviceData(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewatId: Long
    ): List<DeviceEntity> {
        val data =
            deviceEntityDao.queryBuilder().let {
                it.where(
                    DeviceEntityDao.Properties.HomeId.eq(homeId),
                    DeviceEntityDao.Properties.GatewayId.eq(gatewatId),
                    DeviceEntityDao.Properties.Flag.eq(0)
                )
                it.list()
            }
        return data
    }

    /**
     * Same as getGatewayDeviceData, narrowed to one type.
     */
    fun getGatewayDeviceList(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewatId: Long,
        type: Int
    ): List<DeviceEntity> {
        return deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.GatewayId.eq(
                    gatewatId
                ),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.list()
        }
    }

    /**
     * Replaces the gateway's panels: every PanelEntity of this home and gateway is deleted before
     * the given list is saved in one transaction.
     */
    fun saveGatewayPanelData(
        panelEntityDao: PanelEntityDao,
        homeId: Long,
        gatewatId: Long,
        panels: List<PanelEntity>
    ) {
        panelEntityDao.queryBuilder().let {
            it.where(
                PanelEntityDao.Properties.HomeId.eq(homeId),
                PanelEntityDao.Properties.GatewayId.eq(gatewatId)
            )
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }

        panelEntityDao.saveInTx(panels)
    }

    /**
     * Returns all panels of the gateway. There is no Flag filter here, unlike the device queries.
     */
    fun getGatewayPanelData(
        panelEntityDao: PanelEntityDao,
        homeId: Long,
        gatewatId: Long
    ): List<PanelEntity> {
        val data =
            panelEntityDao.queryBuilder().let {
                it.where(
                    PanelEntityDao.Properties.HomeId.eq(homeId),
                    PanelEntityDao.Properties.GatewayId.eq(gatewatId)
                )
                it.list()
            }
        return data
    }

    /**
     * Deletes the gateway's devices and then its panels in two separate statements, with no Flag
     * filter on either.
     */
    fun clearGatewayData(
        deviceEntityDao: DeviceEntityDao,
        panelEntityDao: PanelEntityDao,
        homeId: Long,
        gatewayId: Long
    ) {
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.GatewayId.eq(
                    gatewayId
                )
            )
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }

        panelEntityDao.queryBuilder().let {
            it.where(
                PanelEntityDao.Properties.HomeId.eq(homeId),
                PanelEntityDao.Properties.GatewayId.eq(gatewayId)
            )
            it.buildDelete().executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Converts every device of the gateway to HomeDeviceInfo, including rows of any Flag. The
     * lambda parameter named room holds a device row.
     */
    fun getUploadGatewayDevices(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewayId: Long
    ): ArrayList<HomeDeviceInfo> {
        val data = ArrayList<HomeDeviceInfo>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.GatewayId.eq(gatewayId)
            )
            it.list()?.forEach { room ->
                data.add(HomeDeviceInfo(room))
            }
        }
        return data
    }

    /**
     * Collects the home's devices whose type is in the given set, with no Flag filter, converted
     * to HomeDeviceInfo.
     */
    fun getUploadKnxDevices(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        types: HashSet<Int>
    ): ArrayList<HomeDeviceInfo> {
        val data = ArrayList<HomeDeviceInfo>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.`in`(types)
            )
            it.list()?.forEach { room ->
                data.add(HomeDeviceInfo(room))
            }
        }
        return data
    }

    /**
     * Treats a device as unassigned when RoomId is either null or 0. The or clause is ANDed with
     * the home, type and Flag conditions.
     */
    fun getHomeDeviceNoAssign(deviceEntityDao: DeviceEntityDao, homeId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0),
                it.or(
                    DeviceEntityDao.Properties.RoomId.isNull,
                    DeviceEntityDao.Properties.RoomId.eq(0)
                )
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Returns only devices with Hide equal to 1; other values, null included, are left out.
     */
    fun getHomeDeviceHidden(deviceEntityDao: DeviceEntityDao, homeId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Hide.eq(1),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Returns all scenes of the home, unfiltered and unordered.
     */
    fun getHomeScenes(sceneEntityDao: SceneEntityDao, homeId: Long): List<SceneEntity> {
        val data =
            sceneEntityDao.queryBuilder().let {
                it.where(
                    SceneEntityDao.Properties.HomeId.eq(homeId)
                )
                it.list()
            }
        return data
    }

    /**
     * Returns all stored panel JSON rows of the home, unfiltered and unordered.
     */
    fun getHomePanels(panelEntityDao: PanelJsonEntityDao, homeId: Long): List<PanelJsonEntity> {
        val data =
            panelEntityDao.queryBuilder().let {
                it.where(
                    PanelJsonEntityDao.Properties.HomeId.eq(homeId)
                )
                it.list()
            }
        return data
    }

    // 网关群控设备数据 取类型4且未设置群控组或属于该组的数据
    fun getGatewayDeviceCheckALL(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewayId: Long,
        tag: String
    ): ArrayList<DeviceEntity> {
        // ConfigJson is compared to tag by exact string equality. A device holding another group's
        // tag is left out, while devices with no tag are offered for selection.
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(4),
                DeviceEntityDao.Properties.Flag.eq(0),
                DeviceEntityDao.Properties.GatewayId.eq(gatewayId),
                it.or(
                    DeviceEntityDao.Properties.ConfigJson.isNull,
                    DeviceEntityDao.Properties.ConfigJson.eq(tag)
                )
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    // 网关的群控设备 所在房间的数据
    fun getGatewayDeviceCheckInRoom(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        gatewayId: Long,
        roomId: Long,
        tag: String
    ): ArrayList<DeviceEntity> {
        // Same selection as getGatewayDeviceCheckALL, further limited to one room.
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.RoomId.eq(roomId),
                DeviceEntityDao.Properties.Type.eq(4),
                DeviceEntityDao.Properties.Flag.eq(0),
                DeviceEntityDao.Properties.GatewayId.eq(gatewayId),
                it.or(
                    DeviceEntityDao.Properties.ConfigJson.isNull,
                    DeviceEntityDao.Properties.ConfigJson.eq(tag)
                )
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    // 清除网关群控配置标签
    fun removeGatewayGroupDevices(deviceEntityDao: DeviceEntityDao, homeId: Long, tag: String) {
        // This query has no GatewayId filter, so tagged devices are cleared on every gateway of
        // the home. Rows whose ConfigJson is already null are also selected and written back
        // unchanged.
        val data = deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(4),
                DeviceEntityDao.Properties.Flag.eq(0),
                it.or(
                    DeviceEntityDao.Properties.ConfigJson.isNull,
                    DeviceEntityDao.Properties.ConfigJson.eq(tag)
                )
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()
        }
        data?.let {
            // The cast gives the null argument the type String? for the setter. Then updateInTx
            // writes all selected entities in one transaction; the si ordering does not affect the
            // result.
            it.forEach { entity -> entity.setConfigJson(null as String?) }
            deviceEntityDao.updateInTx(it)
        }
    }

    /**
     * Keeps only devices whose DeviceId is present and not 0, newest si first.
     */
    fun getHomeSceneDevice(deviceEntityDao: DeviceEntityDao, homeId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0),
                DeviceEntityDao.Properties.DeviceId.isNotNull,
                DeviceEntityDao.Properties.DeviceId.notEq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    /**
     * Room-scoped version of getHomeSceneDevice with the same DeviceId conditions.
     */
    fun getHomeSceneRoomDevice(deviceEntityDao: DeviceEntityDao, homeId: Long, roomId: Long, type: Int): ArrayList<DeviceEntity> {
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.RoomId.eq(roomId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0),
                DeviceEntityDao.Properties.DeviceId.isNotNull,
                DeviceEntityDao.Properties.DeviceId.notEq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }

    fun getHomeDevicePage(
        deviceEntityDao: DeviceEntityDao,
        homeId: Long,
        type: Int,
        page: Int,
        limit: Int
    ): ArrayList<DeviceEntity> {
        // Pages through the home's Flag 0 devices of one type, ordered by si descending. page
        // counts from 0.
        val data = ArrayList<DeviceEntity>()
        deviceEntityDao.queryBuilder().let {
            it.where(
                DeviceEntityDao.Properties.HomeId.eq(homeId),
                DeviceEntityDao.Properties.Type.eq(type),
                DeviceEntityDao.Properties.Flag.eq(0)
            )
            it.orderDesc(DeviceEntityDao.Properties.Si)
            // The offset is page times limit. For example, page 2 with limit 20 skips 40 rows and
            // returns at most 20, the 41st to the 60th in si order.
            it.offset(page * limit).limit(limit)
            it.list()?.let { list ->
                data.addAll(list)
            }
        }
        return data
    }
}
