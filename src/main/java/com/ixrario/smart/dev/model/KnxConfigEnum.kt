/*
 * Maps a name to an appValue and a knxValue and serializes the three in that order. KnxConfig
 * writes and reads these records inline within its own parcel data.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class KnxConfigEnum(
  var name: String = "",
  var appValue: Int = 0,
  var knxValue: Int = 0
) : Parcelable {

  /**
   * KnxConfig.writeToParcel calls this for each list element, so the field order here fixes the
   * layout of the nested records.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeInt(appValue)
    parcel.writeInt(knxValue)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<KnxConfigEnum> = object : Parcelable.Creator<KnxConfigEnum> {
      override fun createFromParcel(parcel: Parcel): KnxConfigEnum {
        return KnxConfigEnum(parcel.readString()!!, parcel.readInt(), parcel.readInt())
      }

      override fun newArray(size: Int): Array<KnxConfigEnum?> {
        return arrayOfNulls(size)
      }
    }
  }
}
