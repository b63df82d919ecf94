/*
 * Holds a city, a latitude/longitude pair and an ads string, and lets them travel in an Android
 * Parcel. The no-argument constructor starts with empty strings and 0.0 coordinates, and the
 * four-argument and Parcel constructors then overwrite them.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class AddressInfo() : Parcelable {

    var city = ""

    var lat = 0.0

    var lon = 0.0

    var ads = ""

    constructor(city: String, lat: Double, lon: Double, ads: String) : this() {
        this.city = city
        this.lat = lat
        this.lon = lon
        this.ads = ads
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, and the !! throws if
     * either string comes back null.
     */
    private constructor(parcel: Parcel) : this() {
        city = parcel.readString()!!
        lat = parcel.readDouble()
        lon = parcel.readDouble()
        ads = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeDouble(lat)
        parcel.writeDouble(lon)
        parcel.writeString(ads)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressInfo> {
        override fun createFromParcel(parcel: Parcel): AddressInfo {
            return AddressInfo(parcel)
        }

        override fun newArray(size: Int): Array<AddressInfo?> {
            return arrayOfNulls(size)
        }
    }
}
