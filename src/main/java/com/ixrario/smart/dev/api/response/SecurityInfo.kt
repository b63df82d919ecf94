/*
 * Carries one security device's ids, room, model, icons, address fields, alarm settings and task
 * strings, and serialises it through Android's Parcel. The parcel constructor feeds the primary
 * constructor with reads, and their order must mirror writeToParcel exactly. Kotlin evaluates
 * arguments left to right, so the reads run in parameter order.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class SecurityInfo(var id: Long,
                   var homeId: Long,
                   var roomId: Long,
                   var roomName: String?,
                   var modelName: String,
                   var imageIcon: String,
                   var imageIcon2: String?,
                   var deviceType: Int,
                   var address: Int,
                   var channel: Int,
                   var areaType: Int,
                   var stateType: Int,
                   var alarmType: Int,
                   var delayTime: Int,
                   var taskJson: String?,
                   var taskCmd: String?,
                   var defence: Int,
                   var state: Int) : Parcelable {
    /**
     * The nullable properties (roomName, imageIcon2, taskJson, taskCmd) are read as they come.
     * modelName and imageIcon use !! and throw NullPointerException if the parcel holds null for
     * them. Adding or reordering a property means changing this list, writeToParcel and the
     * primary constructor together.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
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
        parcel.writeString(taskJson)
        parcel.writeString(taskCmd)
        parcel.writeInt(defence)
        parcel.writeInt(state)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR lets the framework rebuild SecurityInfo objects and allocate arrays of them;
     * newArray returns an array of null slots.
     */
    companion object CREATOR : Parcelable.Creator<SecurityInfo> {
        override fun createFromParcel(parcel: Parcel): SecurityInfo {
            return SecurityInfo(parcel)
        }

        override fun newArray(size: Int): Array<SecurityInfo?> {
            return arrayOfNulls(size)
        }
    }
}
