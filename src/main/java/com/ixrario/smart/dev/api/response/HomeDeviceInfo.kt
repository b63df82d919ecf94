/*
 * Carries one device's home, room, product and configuration fields between Android components as
 * a Parcelable, and converts to and from the DeviceEntity database type. The secondary constructor
 * builds an instance from a DeviceEntity, and the deviceEntity property builds a new DeviceEntity
 * from the current fields. writeToParcel and Creator.createFromParcel must handle the same fields
 * in the same order, because a Parcel is read by position only.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable
import com.ixrario.smart.db.entity.DeviceEntity

class HomeDeviceInfo(
    var deviceId: Long,
    var homeId: Long,
    var roomId: Long,
    var roomName: String,
    var productId: Long,
    var typeId: Long,
    var st: Int,
    var deviceName: String,
    var imageIcon: String?,
    var imageIcon2: String?,
    var si: Int,
    var brand: Int,
    var addr: Int,
    var channel: Int,
    var otherConfig: String?,
    var deviceType: Int,
    var gatewayId: Long?,
    var configJson: String?,
    var sortIndex: Int,
    var state: Int,
    var hide: Int,
    var flag: Int
) : Parcelable {

    /**
     * Each read builds a new DeviceEntity from the current fields, so later edits to this object
     * do not reach an entity built earlier. The leading null and the trailing false, "", 0, 0 are
     * fixed values. flag is not passed on.
     */
    val deviceEntity: DeviceEntity
        get() {
            return DeviceEntity(null, deviceId, homeId, productId, typeId, deviceName, imageIcon, imageIcon2, deviceType, gatewayId, roomId, roomName, st, si, brand, addr, channel, otherConfig, configJson, sortIndex, state, hide, false, "", 0, 0)
        }

    /**
     * Null deviceId and roomId become 0, and a null roomName becomes "", so all three fit this
     * class's non-null properties. The entity's name and type fill deviceName and deviceType.
     */
    constructor(item: DeviceEntity) : this(
        if (item.deviceId == null) 0 else item.deviceId,
        item.homeId,
        if (item.roomId == null) 0 else item.roomId,
        if (item.roomName == null) "" else item.roomName,
        item.productId,
        item.typeId,
        item.st,
        item.name,
        item.imageIcon,
        item.imageIcon2,
        item.si,
        item.brand,
        item.addr,
        item.channel,
        item.otherConfig,
        item.type,
        item.gatewayId,
        item.configJson,
        item.sortIndex,
        item.state,
        item.hide,
        item.flag
    )

    /**
     * Fields are written in declaration order. createFromParcel reads them back by position, so
     * adding or moving a field here needs the same change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(deviceId)
        parcel.writeLong(homeId)
        parcel.writeLong(roomId)
        parcel.writeString(roomName)
        parcel.writeLong(productId)
        parcel.writeLong(typeId)
        parcel.writeInt(st)
        parcel.writeString(deviceName)
        parcel.writeString(imageIcon)
        parcel.writeString(imageIcon2)
        parcel.writeInt(si)
        parcel.writeInt(brand)
        parcel.writeInt(addr)
        parcel.writeInt(channel)
        parcel.writeString(otherConfig)
        parcel.writeInt(deviceType)
        // The local copy lets the null check smart-cast a mutable property to Long before
        // writeLong.
        val gatewayId = this.gatewayId
        // A presence marker goes first. A gateway of 5 writes 1 and then 5. A null gateway writes
        // only 0 and no long.
        if (gatewayId != null) {
            parcel.writeInt(1)
            parcel.writeLong(gatewayId)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(configJson)
        parcel.writeInt(sortIndex)
        parcel.writeInt(state)
        parcel.writeInt(hide)
        parcel.writeInt(flag)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<HomeDeviceInfo> {
        override fun createFromParcel(parcel: Parcel): HomeDeviceInfo {
            // The !! on roomName and deviceName throws if a null string was read, which cannot
            // happen for parcels written by writeToParcel, since those properties are non-null.
            return HomeDeviceInfo(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    // The long is read only after a nonzero marker. This matches the writer, so
                    // configJson and the fields after it stay aligned.
                    parcel.readLong()
                } else {
                    null
                },
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<HomeDeviceInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HomeDeviceInfo> = Creator()
    }
}
