/*
 * Describes one KNX configuration entry and serializes it through a Parcel. The entry holds fn,
 * name and type, three-element control and back address arrays, knxType, scale, a KnxConfigEnum
 * list and upFlag. The list is written as a count followed by each element's own records, and
 * createFromParcel reads the same layout back in the same order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class KnxConfig(
  var fn: Int = 0,
  var name: String = "",
  var type: Int = 0,
  var controlAddress: IntArray = IntArray(3),
  var backAddress: IntArray = IntArray(3),
  var knxType: Int = 0,
  var scale: Int = 0,
  var knxEnums: ArrayList<KnxConfigEnum> = arrayListOf(),
  var upFlag: Int = 0
) : Parcelable {

  /**
   * The addresses stay as zeroed three-element arrays, knxType, scale and upFlag stay 0, and the
   * enum list starts empty.
   */
  constructor(fn: Int, name: String, type: Int) : this() {
    this.fn = fn
    this.name = name
    this.type = type
  }

  /**
   * Same as above, but stores the given enum list itself.
   */
  constructor(fn: Int, name: String, type: Int, knxEnums: ArrayList<KnxConfigEnum>) : this() {
    this.fn = fn
    this.name = name
    this.type = type
    this.knxEnums = knxEnums
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(fn)
    parcel.writeString(name)
    parcel.writeInt(type)
    parcel.writeIntArray(controlAddress)
    parcel.writeIntArray(backAddress)
    parcel.writeInt(knxType)
    parcel.writeInt(scale)
    // The count comes before the elements so the reader knows how many records follow. For
    // example, two enums write 2 and then two name/appValue/knxValue triples.
    parcel.writeInt(knxEnums.size)
    knxEnums.forEach {
      it.writeToParcel(parcel, 0)
    }
    // upFlag comes after the enum records, so it can only be read once all of them have been
    // consumed.
    parcel.writeInt(upFlag)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<KnxConfig> = object : Parcelable.Creator<KnxConfig> {
      override fun createFromParcel(parcel: Parcel): KnxConfig {
        // Arguments are evaluated left to right, matching the write order. createIntArray reads
        // the length-prefixed arrays that writeIntArray produced.
        return KnxConfig(
          parcel.readInt(),
          parcel.readString()!!,
          parcel.readInt(),
          parcel.createIntArray()!!,
          parcel.createIntArray()!!,
          parcel.readInt(),
          parcel.readInt(),
          parcel.readInt().let { count ->
            ArrayList<KnxConfigEnum>(count).apply {
              // Reads exactly count records into an ArrayList presized to count.
              repeat(count) {
                add(KnxConfigEnum.CREATOR.createFromParcel(parcel))
              }
            }
          },
          parcel.readInt()
        )
      }

      override fun newArray(size: Int): Array<KnxConfig?> {
        return arrayOfNulls(size)
      }
    }
  }
}
