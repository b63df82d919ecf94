/*
 * Parcelable trio of port, address and channel integers. Built with no arguments, it has port 1,
 * address 0 and channel 0.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class D485Config(var port: Int = 1,var address:Int =0,var channel:Int=0):Parcelable {
    /**
     * Reads the three ints in the same order that writeToParcel writes them. All three share one
     * type, so swapping two reads would exchange their values without any error.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(port)
        dest.writeInt(address)
        dest.writeInt(channel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<D485Config> {
        override fun createFromParcel(parcel: Parcel): D485Config {
            return D485Config(parcel)
        }

        override fun newArray(size: Int): Array<D485Config?> {
            return arrayOfNulls(size)
        }
    }
}
