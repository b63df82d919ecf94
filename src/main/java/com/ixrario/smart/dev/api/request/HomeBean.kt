/*
 * Describes a home with its ids, device SN, region names and coordinates, and makes it Parcelable.
 * writeToParcel writes the eight fields in constructor order. CREATOR reads them back in that same
 * order, so the two must be changed together.
 */
package com.ixrario.smart.dev.api.request

import android.os.Parcel
import android.os.Parcelable

class HomeBean(
    var homeId: Long,
    var homeNo: String,
    var deviceSn: String,
    var province: String,
    var city: String,
    var area: String,
    var latitude: Double,
    var longitude: Double,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(homeId)
        parcel.writeString(homeNo)
        parcel.writeString(deviceSn)
        parcel.writeString(province)
        parcel.writeString(city)
        parcel.writeString(area)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object CREATOR : Parcelable.Creator<HomeBean> {
        override fun createFromParcel(parcel: Parcel): HomeBean {
            // readString returns null for a null entry, and the !! would then throw. The non-null
            // String properties keep every written string non-null.
            return HomeBean(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<HomeBean?> {
            return arrayOfNulls(size)
        }
    }
}
