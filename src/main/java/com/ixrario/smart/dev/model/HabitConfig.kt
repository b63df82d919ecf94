/*
 * Carries a habit type, scale bounds and step, a unit string and the upDef, downDef and coverRes
 * integers through an Android Parcel. writeToParcel and CREATOR share one fixed field order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class HabitConfig(
  var habitType: String,
  var minScale: Int,
  var maxScale: Int,
  var scaleStep: Int,
  var typeUnit: String,
  var upDef: Int,
  var downDef: Int,
  var coverRes: Int
) : Parcelable {

  /**
   * Writes the fields in constructor order, and createFromParcel reads them back by position.
   * Adding, removing or reordering a field here needs the same change there.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(habitType)
    parcel.writeInt(minScale)
    parcel.writeInt(maxScale)
    parcel.writeInt(scaleStep)
    parcel.writeString(typeUnit)
    parcel.writeInt(upDef)
    parcel.writeInt(downDef)
    parcel.writeInt(coverRes)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<HabitConfig> = object : Parcelable.Creator<HabitConfig> {
      override fun createFromParcel(parcel: Parcel): HabitConfig {
        // The !! assertions throw NullPointerException if the parcel holds a null string where
        // habitType or typeUnit is expected.
        return HabitConfig(parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readInt())
      }

      override fun newArray(size: Int): Array<HabitConfig?> {
        return arrayOfNulls(size)
      }
    }
  }
}
