/*
 * Carries a scene ID and home ID, and writes them to a Parcel as two longs in that order.
 */
package com.ixrario.smart.dev.api.request

import android.os.Parcel
import android.os.Parcelable

class SceneDel(var sceneId: Long, var homeId: Long) : Parcelable {
    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(sceneId)
        dest.writeLong(homeId)
    }
    class Creator : Parcelable.Creator<SceneDel> {
        override fun createFromParcel(source: Parcel): SceneDel {
            // Arguments are evaluated left to right, so the first long read becomes sceneId and
            // the second homeId.
            return SceneDel(source.readLong(), source.readLong())
        }

        override fun newArray(size: Int): Array<SceneDel?> { return arrayOfNulls(size) }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SceneDel> = Creator()
    }
}
