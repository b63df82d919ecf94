/*
 * Pairs a name with an integer fv and moves them through a Parcel, string first and then int.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class KeyCell(
  var name: String,
  var fv: Int
) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeInt(fv)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<KeyCell> = object : Parcelable.Creator<KeyCell> {
      override fun createFromParcel(parcel: Parcel): KeyCell {
        // The reading order must match writeToParcel. A null string in the first position makes !!
        // throw.
        return KeyCell(parcel.readString()!!, parcel.readInt())
      }

      override fun newArray(size: Int): Array<KeyCell?> {
        return arrayOfNulls(size)
      }
    }
  }
}
