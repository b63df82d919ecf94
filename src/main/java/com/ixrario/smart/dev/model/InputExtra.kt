/*
 * Bundles a title, hint, current value and Android input type so they can pass through a Parcel.
 * writeToParcel and createFromParcel share one fixed field order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable
import android.text.InputType

class InputExtra(
  var title: String,
  var hint: String,
  var value: String,
  var inputType: Int
) : Parcelable {

  /**
   * When the caller gives no inputType, it defaults to InputType.TYPE_CLASS_TEXT.
   */
  constructor(title: String, hint: String, value: String) : this(title, hint, value, InputType.TYPE_CLASS_TEXT)

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(title)
    parcel.writeString(hint)
    parcel.writeString(value)
    parcel.writeInt(inputType)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<InputExtra> = object : Parcelable.Creator<InputExtra> {
      override fun createFromParcel(parcel: Parcel): InputExtra {
        // Reads the three strings and then the int, in the order writeToParcel wrote them.
        return InputExtra(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt())
      }

      override fun newArray(size: Int): Array<InputExtra?> {
        return arrayOfNulls(size)
      }
    }
  }
}
