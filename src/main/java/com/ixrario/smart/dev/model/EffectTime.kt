/*
 * Describes when an automation is in effect and turns that into a short label through effectDesc.
 * The Parcel constructor and writeToParcel keep the four fields in the same order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 有效时间
 *
 * @property type  0：全天 1：白天 2：夜间 3：自定义时间
 * @property start 开始时间 HH:MM  非自定义时间无效
 * @property end   结束时间 HH:MM  非自定义时间无效
 * @property loops 重复日期,0-6 共7字表示，从周日～周六，0为未选中，1为选中  例如 1000000表示周日
 *
 */

class EffectTime(var type: Int, var start: String, var end: String, var loops: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(start)
        parcel.writeString(end)
        parcel.writeString(loops)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EffectTime> {
        override fun createFromParcel(parcel: Parcel): EffectTime {
            return EffectTime(parcel)
        }

        override fun newArray(size: Int): Array<EffectTime?> {
            return arrayOfNulls(size)
        }
    }

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    /**
     * Builds "repeat·period". The loops pattern gives every day, weekdays or weekend, and any
     * other pattern gives custom. Then type gives all day, daytime, night, or the start–end range.
     * A type outside 0–3 leaves only the repeat label and the dot.
     */
    val effectDesc: String
        get() {
            val buffer = StringBuffer()
            when (loops) {
                "1111111" -> buffer.append("每天")
                "0111110" -> buffer.append("工作日")
                "1000001" -> buffer.append("周末")
                else -> buffer.append("自定义")
            }
            buffer.append("·")
            when (type) {
                0 -> buffer.append("全天")
                1 -> buffer.append("白天")
                2 -> buffer.append("夜间")
                3 -> {
                    buffer.append(start)
                    buffer.append("-")
                    buffer.append(end)
                    // Compares HH:MM strings character by character, which orders only zero-padded
                    // times correctly. For example, start 22:00 and end 06:00 give "22:00" >
                    // "06:00", so the range is marked as ending the next day. Equal times count as
                    // the same day.
                    if (start.compareTo(end) > 0) buffer.append(" 次日") else buffer.append(" 当日")
                }
            }
            return buffer.toString()
        }
}
