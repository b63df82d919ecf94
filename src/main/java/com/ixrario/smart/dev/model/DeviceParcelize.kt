/*
 * Packs five integer device fields and an optional config string into a Parcel, so the set can be
 * passed between Android components.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class DeviceParcelize(var st: Int, var si: Int, var addr: Int, var channel: Int, var brand: Int, var config:String?) :
    Parcelable {
    /**
     * Unlike the strings in the other models, config is read without !!. A null config written by
     * writeToParcel therefore comes back as null instead of throwing.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(st)
        parcel.writeInt(si)
        parcel.writeInt(addr)
        parcel.writeInt(channel)
        parcel.writeInt(brand)
        parcel.writeString(config)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceParcelize> {
        override fun createFromParcel(parcel: Parcel): DeviceParcelize {
            return DeviceParcelize(parcel)
        }

        override fun newArray(size: Int): Array<DeviceParcelize?> {
            return arrayOfNulls(size)
        }
    }
}
