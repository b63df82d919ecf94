/*
 * Carries one automation condition so it can be passed between Android components through a
 * Parcel. The condition ties a device, a product and a room path to a parameter, comparison fields
 * and display text. The Parcel constructor and writeToParcel must list all twelve fields in the
 * same order and with the same types.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class AutoCondition(
    var conditionId: Long,
    var deviceId: Long,
    var deviceName: String,
    var productId: Long,
    var fn: Int,
    var roomPath: String,
    var param: String,
    var cond: String,
    var type: String,
    var fv: String,
    var value: String,
    var display: String
) : Parcelable {
    /**
     * Three longs and one int are mixed in among the strings. Moving any read here without making
     * the same change in writeToParcel shifts every later field. A null string read here fails on
     * !!.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(conditionId)
        parcel.writeLong(deviceId)
        parcel.writeString(deviceName)
        parcel.writeLong(productId)
        parcel.writeInt(fn)
        parcel.writeString(roomPath)
        parcel.writeString(param)
        parcel.writeString(cond)
        parcel.writeString(type)
        parcel.writeString(fv)
        parcel.writeString(value)
        parcel.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AutoCondition> {
        override fun createFromParcel(parcel: Parcel): AutoCondition {
            return AutoCondition(parcel)
        }

        override fun newArray(size: Int): Array<AutoCondition?> {
            return arrayOfNulls(size)
        }
    }
}
