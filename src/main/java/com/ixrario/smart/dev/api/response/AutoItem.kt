/*
 * Holds one scene entry with its home, room, name, icon and enable flag, and lets it pass through
 * an Android Parcel; writeToParcel and CREATOR.createFromParcel must use the same field order.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class AutoItem(
    //场景id
    var id: Long,

    // 家庭id
    var homeId: Long,

    // 房间id
    var roomId: Long,
    var roomPath: String,

    // 场景名称
    var name: String,

    // 场景图标
    var imageIcon: String,

    // true 启用，false 暂不启用
    var open: Boolean
) : Parcelable {

    /**
     * No-argument form used by createFromParcel, which then overwrites every field; open starts as
     * true.
     */
    constructor() : this(0L, 0L, 0L, "", "", "", true)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(homeId)
        dest.writeLong(roomId)
        dest.writeString(roomPath)
        dest.writeString(name)
        dest.writeString(imageIcon)
        // open is written as the int 1 or 0, and createFromParcel reads back true for any nonzero
        // int.
        dest.writeInt((if (open) 1 else 0))
    }

    companion object CREATOR : Parcelable.Creator<AutoItem> {
        override fun createFromParcel(parcel: Parcel): AutoItem {
            val item = AutoItem()
            item.id = parcel.readLong()
            item.homeId = parcel.readLong()
            item.roomId = parcel.readLong()
            item.roomPath = parcel.readString()!!
            item.name = parcel.readString()!!
            item.imageIcon = parcel.readString()!!
            item.open = parcel.readInt() != 0
            return item
        }

        override fun newArray(size: Int): Array<AutoItem?> {
            return arrayOfNulls(size)
        }
    }
}
