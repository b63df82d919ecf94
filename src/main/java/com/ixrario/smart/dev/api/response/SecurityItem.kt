/*
 * Describes a security device much like SecurityInfo, but with a nullable id and without the task
 * strings or defence, and makes it Parcelable. Its secondary constructors start from the no-arg
 * one and then overwrite its defaults. The id is written after a presence flag so that null
 * survives the round trip, and the reader must consume that flag before the long. toString returns
 * modelName, so string conversion shows the model name.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class SecurityItem() : Parcelable {
    /**
     * Null here means no id. writeToParcel and the parcel constructor encode that case with a flag
     * rather than a sentinel value.
     */
    var id: Long? = null
    var homeId = 0L
    var roomId = 0L
    var roomName: String? = ""
    var modelName = ""
    var imageIcon = ""
    var imageIcon2: String? = ""
    var deviceType = 0
    var address = 0
    var channel = 0
    var areaType = 0
    var stateType = 0
    var alarmType = 0
    var delayTime = 0
    var state = 0

    constructor(id: Long?,
                homeId: Long,
                roomId: Long,
                roomName: String?,
                modelName: String,
                imageIcon: String,
                imageIcon2: String?,
                deviceType: Int,
                address: Int,
                channel: Int,
                areaType: Int,
                stateType: Int,
                alarmType: Int,
                delayTime: Int,
                state: Int) : this() {
        this.id = id
        this.homeId = homeId
        this.roomId = roomId
        this.roomName = roomName
        this.modelName = modelName
        this.imageIcon = imageIcon
        this.imageIcon2 = imageIcon2
        this.deviceType = deviceType
        this.address = address
        this.channel = channel
        this.areaType = areaType
        this.stateType = stateType
        this.alarmType = alarmType
        this.delayTime = delayTime
        this.state = state
    }

    constructor(parcel: Parcel) : this() {
        // Reads the flag written before the id. A 0 yields null and nothing more is read; any
        // other value is followed by the long itself, so a parcel holding 1 then 42 gives id 42.
        id = parcel.readInt().let { if(it != 0) { parcel.readLong() } else null}
        homeId = parcel.readLong()
        roomId = parcel.readLong()
        roomName = parcel.readString()
        modelName = parcel.readString()!!
        imageIcon = parcel.readString()!!
        imageIcon2 = parcel.readString()
        deviceType = parcel.readInt()
        address = parcel.readInt()
        channel = parcel.readInt()
        areaType = parcel.readInt()
        stateType = parcel.readInt()
        alarmType = parcel.readInt()
        delayTime = parcel.readInt()
        state = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes 1 and then the id when it is present, or just 0 when it is null. For example, id
        // 7 takes an int and a long, while null takes only the int.
        id?.let{parcel.writeInt(1); parcel.writeLong(it)} ?: parcel.writeInt(0)
        parcel.writeLong(homeId)
        parcel.writeLong(roomId)
        parcel.writeString(roomName)
        parcel.writeString(modelName)
        parcel.writeString(imageIcon)
        parcel.writeString(imageIcon2)
        parcel.writeInt(deviceType)
        parcel.writeInt(address)
        parcel.writeInt(channel)
        parcel.writeInt(areaType)
        parcel.writeInt(stateType)
        parcel.writeInt(alarmType)
        parcel.writeInt(delayTime)
        parcel.writeInt(state)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return modelName
    }

    companion object CREATOR : Parcelable.Creator<SecurityItem> {
        override fun createFromParcel(parcel: Parcel): SecurityItem {
            return SecurityItem(parcel)
        }

        override fun newArray(size: Int): Array<SecurityItem?> {
            return arrayOfNulls(size)
        }
    }
}
