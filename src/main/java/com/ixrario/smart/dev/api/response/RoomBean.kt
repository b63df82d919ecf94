/*
 * Parcelable room record that converts to and from RoomEntity. The private Parcel constructor must
 * mirror writeToParcel's order: four longs, then name, imageIcon, type, parentName, sortIndex and
 * flag. toString shows the room name.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable
import com.ixrario.smart.db.entity.RoomEntity

class RoomBean(
    var roomId: Long,
    var homeId: Long,
    var node: Long,
    var parentNode: Long,
    var name: String,
    var imageIcon: String?,
    var type: Int,
    var parentName: String?,
    var sortIndex: Int,
    var flag: Int
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<RoomBean> {
        override fun createFromParcel(parcel: Parcel): RoomBean {
            return RoomBean(parcel)
        }

        override fun newArray(size: Int): Array<RoomBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null roomId becomes 0, while a null homeId, node, parentNode or name throws.
     */
    constructor(room: RoomEntity) : this(room.roomId?: 0, room.homeId!!, room.node!!, room.parentNode!!,
        room.name!!, room.imageIcon, room.type, room.parentName, room.sortIndex, room.flag)

    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun toString(): String {
        return name
    }

    /**
     * The entity gets null as its first argument and then roomId onward. The trailing false and 0
     * are fixed values, and this bean's flag is not passed on.
     */
    fun getRoomEntity():RoomEntity {
        return RoomEntity(null, roomId, homeId, node, parentNode, name, imageIcon, type, parentName, sortIndex, false, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change in this order must be matched in the Parcel constructor above.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(roomId)
        parcel.writeLong(homeId)
        parcel.writeLong(node)
        parcel.writeLong(parentNode)
        parcel.writeString(name)
        parcel.writeString(imageIcon)
        parcel.writeInt(type)
        parcel.writeString(parentName)
        parcel.writeInt(sortIndex)
        parcel.writeInt(flag)
    }
}
