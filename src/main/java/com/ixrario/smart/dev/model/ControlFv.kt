/*
 * Makes a control parameter Parcelable, so its name, value, enum set and description can cross
 * Android component boundaries.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 控制参数
 *
 * @property name 名称
 * @property fv 值
 * @property enumSet 枚举集合
 * @property display 枚举描述
 */
class ControlFv(var name: String, var fv: Int, var enumSet: String, var display: String) : Parcelable {

    /**
     * Must read in the order writeToParcel writes: name, fv, enumSet, display. All three strings
     * are non-null properties, and a null string read here makes !! throw.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(fv)
        dest.writeString(enumSet)
        dest.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ControlFv> {
        override fun createFromParcel(parcel: Parcel): ControlFv {
            return ControlFv(parcel)
        }

        override fun newArray(size: Int): Array<ControlFv?> {
            return arrayOfNulls(size)
        }
    }
}
