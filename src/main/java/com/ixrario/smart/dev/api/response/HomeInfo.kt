/*
 * Parcelable holder for one home's identity, location, device count, role and two boolean flags.
 * writeToParcel and Creator.createFromParcel handle the fields in the same positional order.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class HomeInfo(
    var homeId: Long,
    var name: String,
    var deviceSn: String,
    var city: String,
    var longitude: Double,
    var latitude: Double,
    var address: String,
    var deviceCount: Long,
    var role: Int,
    var checked: Boolean,
    var storeys: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(homeId)
        parcel.writeString(name)
        parcel.writeString(deviceSn)
        parcel.writeString(city)
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeString(address)
        parcel.writeLong(deviceCount)
        parcel.writeInt(role)
        // Parcel has no boolean writer here, so each flag is stored as an int, 1 or 0, and read
        // back as != 0.
        parcel.writeInt(if (checked) 1 else 0)
        parcel.writeInt(if (storeys) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<HomeInfo> {
        override fun createFromParcel(parcel: Parcel): HomeInfo {
            // Strings are forced non-null with !!. Longitude and latitude are read as doubles in
            // that order, matching the writer.
            return HomeInfo(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<HomeInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HomeInfo> = Creator()
    }
}
