/*
 * Parcelable product record that can also be converted into a ProductEntity. The Parcel
 * constructor reads two longs, three strings and two ints in the exact order writeToParcel writes
 * them. If one side changes without the other, every field after the change is misread. toString
 * shows typeName.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable
import com.ixrario.smart.db.entity.ProductEntity

class ProductInfo(var id: Long, var typeId: Long, var typeName: String,
                  var productBrand: String, var productModel: String, var productSt: Int, var productId: Int): Parcelable {

    companion object CREATOR: Parcelable.Creator<ProductInfo> {
        override fun createFromParcel(parcel: Parcel): ProductInfo {
            return ProductInfo(parcel)
        }

        override fun newArray(size: Int): Array<ProductInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The three string asserts rely on writeToParcel having written non-null strings, and a parcel
     * holding a null string throws here.
     */
    private constructor(parcel: Parcel): this(parcel.readLong(), parcel.readLong(), parcel.readString()!!, parcel.readString()!!,
        parcel.readString()!!, parcel.readInt(), parcel.readInt())

    override fun toString(): String {
        return typeName
    }

    fun toEntity(): ProductEntity {
        // The entity's first argument is null, and this object's id goes into its second position.
        return ProductEntity(null, id, typeId, typeName, productBrand, productModel, productSt, productId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(typeId)
        parcel.writeString(typeName)
        parcel.writeString(productBrand)
        parcel.writeString(productModel)
        parcel.writeInt(productSt)
        parcel.writeInt(productId)
    }
}
