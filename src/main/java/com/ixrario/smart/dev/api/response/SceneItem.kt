/*
 * Holds one scene's ids, room path, name, icon and three integer fields, and lets Android pass it
 * between components as a Parcel. A Parcel is read back by position, so writeToParcel and the
 * parcel constructor must list the fields in the same order. CREATOR is what the framework calls
 * to rebuild instances from a Parcel.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

/**
 * The no-arg constructor leaves every field at its default. Both secondary constructors delegate
 * to it and then assign each field.
 */
class SceneItem() : Parcelable {
    var id = 0L
    var homeId = 0L
    var roomId = 0L
    var roomPath = ""
    var name = ""
    var imageIcon = ""
    var addr = 0
    var channel = 0
    var type = 0

    constructor(id: Long,
                homeId: Long,
                roomId: Long,
                roomPath: String,
                name: String,
                imageIcon: String,
                addr: Int,
                channel: Int,
                type: Int) : this() {
        this.id = id
        this.homeId = homeId
        this.roomId = roomId
        this.roomPath = roomPath
        this.name = name
        this.imageIcon = imageIcon
        this.addr = addr
        this.channel = channel
        this.type = type
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        homeId = parcel.readLong()
        roomId = parcel.readLong()
        // The !! holds for parcels written by writeToParcel, because the string fields are
        // non-null. A parcel carrying null here throws NullPointerException.
        roomPath = parcel.readString()!!
        name = parcel.readString()!!
        imageIcon = parcel.readString()!!
        addr = parcel.readInt()
        channel = parcel.readInt()
        type = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(homeId)
        parcel.writeLong(roomId)
        parcel.writeString(roomPath)
        parcel.writeString(name)
        parcel.writeString(imageIcon)
        parcel.writeInt(addr)
        parcel.writeInt(channel)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SceneItem> {
        override fun createFromParcel(parcel: Parcel): SceneItem {
            return SceneItem(parcel)
        }

        override fun newArray(size: Int): Array<SceneItem?> {
            return arrayOfNulls(size)
        }
    }
}
