/*
 * Parcelable description of an icon, with name, type, optional category, one required and one
 * optional image URL, and a sort index.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class IconItem(
    var id: Long,
    var name: String,
    var type: String,
    var category: String?,
    var imageUrl: String,
    var imageUrl2: String?,
    var sortIndex: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The nullable category and imageUrl2 are written with writeString, which also accepts null.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(category)
        parcel.writeString(imageUrl)
        parcel.writeString(imageUrl2)
        parcel.writeInt(sortIndex)
    }

    class Creator : Parcelable.Creator<IconItem> {
        override fun createFromParcel(parcel: Parcel): IconItem {
            // Only name, type and imageUrl use !!. category and imageUrl2 may come back null,
            // matching their nullable properties.
            return IconItem(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(i: Int): Array<IconItem?> {
            return arrayOfNulls(i)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<IconItem> = Creator()
    }
}
