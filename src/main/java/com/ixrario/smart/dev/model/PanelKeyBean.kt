/*
 * Parcelable holder of a panel id, an address and a key index, so the three values can pass
 * through an Android Parcel; writeToParcel and Creator must keep one field order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class PanelKeyBean(
    var panelId: Long,
    var addr: Int,
    var keyIndex: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(panelId)
        parcel.writeInt(addr)
        parcel.writeInt(keyIndex)
    }

    class Creator : Parcelable.Creator<PanelKeyBean> {
        /**
         * Reads a long, then two ints, in the order writeToParcel writes them; reordering either
         * side would silently swap addr and keyIndex.
         */
        override fun createFromParcel(parcel: Parcel): PanelKeyBean {
            return PanelKeyBean(
                parcel.readLong(), parcel.readInt(), parcel.readInt()
            )
        }

        override fun newArray(i: Int): Array<PanelKeyBean?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PanelKeyBean> = Creator()
    }
}
