/*
 * Parcelable tree node for product types, where each node may hold a list of child nodes.
 * writeToParcel writes the node's own fields, then a 0/1 flag telling whether children exist, then
 * the count and each child in turn. createFromParcel reads in the same order and recurses for each
 * child, so one parcel carries a whole subtree. The flag keeps a null child list distinct from an
 * empty one across the round trip.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class ProductTypeNode(
    var id: Long,
    var parentId: Long,
    var typeName: String,
    var typeCode: String,
    var typeSt: String,
    var intro: String?,
    var children: ArrayList<ProductTypeNode>?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ProductTypeNode> {
        override fun createFromParcel(parcel: Parcel): ProductTypeNode {
            val id = parcel.readLong()
            val parentId = parcel.readLong()
            val typeName = parcel.readString()!!
            val typeCode = parcel.readString()!!
            val typeSt = parcel.readString()!!
            val intro: String? = parcel.readString()
            var children: ArrayList<ProductTypeNode>? = null
            // A flag of 0 means children was null, and 1 means a count and that many child records
            // follow.
            if (parcel.readInt() != 0) {
                var childSize = parcel.readInt()
                children = ArrayList(childSize)
                // A count of 0 leaves an empty, non-null list. For example, a count of 2 reads two
                // complete child subtrees, one after the other.
                while (childSize != 0) {
                    // Recursion depth here equals the depth of the tree.
                    children.add(createFromParcel(parcel))
                    childSize--
                }
            }
            return ProductTypeNode(id, parentId, typeName, typeCode, typeSt, intro, children)
        }

        override fun newArray(size: Int): Array<ProductTypeNode?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Gives a node with both ids 0, a fixed name, empty strings and an empty, non-null children
     * list.
     */
    constructor() : this(0, 0, "全部", "", "", "", ArrayList())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(parentId)
        parcel.writeString(typeName)
        parcel.writeString(typeCode)
        parcel.writeString(typeSt)
        parcel.writeString(intro)
        if (children != null) {
            parcel.writeInt(1)
            // children is a mutable property, so Kotlin cannot smart-cast it after the null check
            // and each use is asserted.
            parcel.writeInt(children!!.size)
            for (n in children!!) {
                n.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun toString(): String {
        return typeName
    }
}
