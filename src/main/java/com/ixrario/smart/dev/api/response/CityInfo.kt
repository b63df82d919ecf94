/*
 * Carries one city record, made of ids, names, letter and pinyin keys and coordinates, and parcels
 * it field by field in constructor order.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class CityInfo(
    var id: Long, var originalId: Long,//原始编号
    var originalName: String,//原始名称
    var city: String,//城市名
    var letter: String,//首字母
    var initial: String,//城市拼音缩写
    var pinyin: String,//拼音,特殊处理后:如兰州三个字分开为:LAN ZHOU "lan5 zhou1"
    var lat: Double,//纬度
    var lon: Double
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(originalId)
        dest.writeString(originalName)
        dest.writeString(city)
        dest.writeString(letter)
        dest.writeString(initial)
        dest.writeString(pinyin)
        // lat is written before lon and is read back in that same order.
        dest.writeDouble(lat)
        dest.writeDouble(lon)
    }

    companion object CREATOR : Parcelable.Creator<CityInfo> {
        override fun createFromParcel(parcel: Parcel): CityInfo {
            // Reads are positional and Kotlin evaluates these arguments left to right, so their
            // order must match writeToParcel exactly; the five strings are asserted non-null with
            // !!, so a parcel that yields a null string throws NullPointerException.
            val item = CityInfo(
                parcel.readLong(), parcel.readLong(), parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readDouble(), parcel.readDouble()
            )
            return item
        }

        override fun newArray(size: Int): Array<CityInfo?> {
            return arrayOfNulls(size)
        }
    }
}
