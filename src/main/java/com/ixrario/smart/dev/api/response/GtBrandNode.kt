/*
 * Models a tree of named, coded nodes in which deep gives a node's level and children holds its
 * subtree, and parcels the whole tree recursively. writeToParcel writes a node's scalar fields,
 * then a presence flag, a child count and each child in order. createFromParcel mirrors that
 * layout and calls itself once per child, so both methods must change together.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class GtBrandNode(
    var id: Long,
    var parentId: Long,// 父级id
    var name: String,
    var code: Int,//实际接口中的code
    var type: Int,
    var deep: Int,//1.wifi品牌（pro_type=1）,2.wifi型号(pro_type=1),3.模式(pro_type=2),1.ir品牌（pro_type=3），2.ir 型号(pro_type=3),
    var mark: String,//归属模块: pro_type  红外(pro_type=3) 归属模块子级一
    var children: ArrayList<GtBrandNode>?
) : Parcelable {

    override fun toString(): String {
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(parentId)
        dest.writeString(name)
        dest.writeInt(code)
        dest.writeInt(type)
        dest.writeInt(deep)
        dest.writeString(mark)
        // A null list writes only 0, while an empty list writes 1 and then a size of 0, so null
        // and empty stay distinct after a round trip.
        if (null != children) {
            dest.writeInt(1)
            val size: Int = children!!.size
            dest.writeInt(size)
            for (child in children!!) {
                // Each child is written inline with flags 0, so nested children follow their
                // parent depth-first.
                child.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<GtBrandNode> {
        override fun createFromParcel(parcel: Parcel): GtBrandNode {
            val id = parcel.readLong()
            val pid = parcel.readLong()
            val name = parcel.readString()
            val code = parcel.readInt()
            val type = parcel.readInt()
            val deep = parcel.readInt()
            val mark = parcel.readString()
            var tmpChildren: ArrayList<GtBrandNode>? = null
            val haveNext = parcel.readInt()
            if (haveNext != 0) {
                var size = parcel.readInt()
                tmpChildren = ArrayList(size)
                // Counts down from the written size; each createFromParcel call reads exactly one
                // child's whole subtree before the next child begins.
                while (size != 0) {
                    val child = CREATOR.createFromParcel(parcel)
                    tmpChildren.add(child)
                    size--
                }
            }
            val item = GtBrandNode(
                id, pid, name!!, code, type, deep, mark!!,
                tmpChildren
            )
            return item
        }

        override fun newArray(size: Int): Array<GtBrandNode?> {
            return arrayOfNulls(size)
        }
    }
}
