/*
 * Parcelable pair of a scene id and scene name; writeToParcel writes a long then a string, and
 * Creator reads them back in that order.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class SceneBean(
    var sceneId: Long,
    var sceneName: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(sceneId)
        parcel.writeString(sceneName)
    }

    class Creator : Parcelable.Creator<SceneBean> {
        override fun createFromParcel(parcel: Parcel): SceneBean {
            // The !! only satisfies the non-null constructor type, because sceneName is never
            // written as null.
            return SceneBean(
                parcel.readLong(), parcel.readString()!!
            )
        }

        override fun newArray(i: Int): Array<SceneBean?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneBean> = Creator()
    }
}
