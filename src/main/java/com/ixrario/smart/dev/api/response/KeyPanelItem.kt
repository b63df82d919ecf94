/*
 * Carries one key panel record between screens as a Parcelable, built either from a stored
 * PanelEntity or by reading a Parcel. The private Parcel constructor must read the nine fields in
 * exactly the order and types that writeToParcel writes them, and the CREATOR companion sends
 * unparcelling to that constructor. toString returns panelName, so the panel name is what shows
 * wherever the item is rendered as text.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable
import com.ixrario.smart.db.entity.PanelEntity

class KeyPanelItem(var id: Long, var homeId: Long, var roomId: Long, var roomName: String?,
                   var panelName: String, var type: Int, var addr: Int, var supportSense: Boolean, var state: Int): Parcelable {

    companion object CREATOR: Parcelable.Creator<KeyPanelItem> {
        override fun createFromParcel(parcel: Parcel): KeyPanelItem {
            return KeyPanelItem(parcel)
        }

        override fun newArray(size: Int): Array<KeyPanelItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The non-null asserts throw if the entity has no panelId, homeId, roomId or panelName, and
     * state always starts at 0.
     */
    constructor(item: PanelEntity) : this(item.panelId!!, item.homeId!!, item.roomId!!, item.roomName, item.panelName!!,
        item.type, item.addr, item.supportSense, 0)

    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt()
    ) {
    }

    override fun toString(): String {
        return panelName
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(homeId)
        parcel.writeLong(roomId)
        parcel.writeString(roomName)
        parcel.writeString(panelName)
        parcel.writeInt(type)
        parcel.writeInt(addr)
        parcel.writeInt(if (supportSense) 1 else 0)
        parcel.writeInt(state)
    }
}
