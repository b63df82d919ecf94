/*
 * Parcelable timer entry holding a time string, an int type, repeat and open flags, a loops string
 * and a description, written and read in a single shared field order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class TimerItem(
    var time: String, var type: Int, var repeat: Boolean,
    var loops: String,
    var desc: String,//电灯不重复 开
    var open: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(time)
        parcel.writeInt(type)
        // Booleans are stored as ints: 1 for true, 0 for false.
        parcel.writeInt(if (repeat) 1 else 0)
        parcel.writeString(loops)
        parcel.writeString(desc)
        parcel.writeInt(if (open) 1 else 0)
    }

    class Creator : Parcelable.Creator<TimerItem> {
        override fun createFromParcel(parcel: Parcel): TimerItem {
            // Arguments follow the write order exactly; each int read through != 0 turns the
            // stored 1 or 0 back into a Boolean.
            return TimerItem(
                parcel.readString()!!, parcel.readInt(), parcel.readInt() != 0, parcel.readString()!!,
                parcel.readString()!!, parcel.readInt() != 0
            )
        }

        override fun newArray(i: Int): Array<TimerItem?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimerItem> = Creator()
    }
}
