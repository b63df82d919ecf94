/*
 * Pairs a brand id with a model id and parcels them as two ints, brand first and then model.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class BrandModel(//品牌id
    var brand: Int, //型号id
    var model: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(brand)
        dest.writeInt(model)
    }

    companion object CREATOR : Parcelable.Creator<BrandModel> {
        override fun createFromParcel(parcel: Parcel): BrandModel {
            // Kotlin evaluates arguments left to right, so the first int read becomes brand, which
            // matches the write order.
            val item = BrandModel(parcel.readInt(), parcel.readInt()
            )
            return item
        }

        override fun newArray(size: Int): Array<BrandModel?> {
            return arrayOfNulls(size)
        }
    }
}
