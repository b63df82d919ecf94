/*
 * Describes one gateway with its home, room, name and numeric type, address, channel and state,
 * and moves it through a Parcel. toString returns gatewayName, so converting a gateway to a string
 * shows its name.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class GatewayItem(
    var id: Long?,//网关ID
    var homeId: Long,// 家庭ID
    var roomId: Long,// 房间id
    var roomName: String?,// 房间名称
    var gatewayName: String,// 网关名称
    var type: Int,// 网关类型
    var addr: Int,
    var channel: Int,
    var state: Int
) : Parcelable {

    override fun toString(): String {
        return gatewayName
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // id is nullable, so a 1 or 0 marker is written first and the long follows only when id is
        // present; createFromParcel reads the marker to decide between reading a long and using
        // null.
        if (id != null) {
            dest.writeInt(1)
            dest.writeLong(id!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeLong(homeId)
        dest.writeLong(roomId)
        // roomName may be null and is written as it is, and the reader keeps it nullable, while
        // gatewayName is read with !!.
        dest.writeString(roomName)
        dest.writeString(gatewayName)
        dest.writeInt(type)
        dest.writeInt(addr)
        dest.writeInt(channel)
        dest.writeInt(state)
    }

    companion object CREATOR : Parcelable.Creator<GatewayItem> {
        override fun createFromParcel(parcel: Parcel): GatewayItem {
            val item = GatewayItem(
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readLong(), parcel.readLong(),
                parcel.readString(), parcel.readString()!!, parcel.readInt(), parcel.readInt(),
                parcel.readInt(), parcel.readInt()
            )
            return item
        }

        override fun newArray(size: Int): Array<GatewayItem?> {
            return arrayOfNulls(size)
        }
    }
}
