/*
 * Names a floor by an index, sorts floors by that index, and lets them travel in a Parcel.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class Floor(var index: Int, var name: String) : Comparable<Floor>, Parcelable {

    /**
     * Sorts in ascending order of index only. Two floors with the same index compare as equal even
     * when their names differ.
     */
    override fun compareTo(other: Floor): Int {
        return index.compareTo(other.index)
    }

    companion object CREATOR : Parcelable.Creator<Floor> {
        override fun createFromParcel(parcel: Parcel): Floor {
            return Floor(parcel)
        }

        override fun newArray(size: Int): Array<Floor?> {
            return arrayOfNulls(size)
        }
    }

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(name)
    }
}
