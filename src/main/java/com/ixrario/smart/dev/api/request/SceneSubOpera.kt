/*
 * Carries a set of scene IDs with a home ID, and parcels them as the set size, then each ID, then
 * the home ID.
 */
package com.ixrario.smart.dev.api.request

import android.os.Parcel
import android.os.Parcelable

class SceneSubOpera(var sceneIds: HashSet<Long>, var homeId: Long) : Parcelable {
    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count goes first so the reader knows how many longs precede homeId.
        dest.writeInt(sceneIds.size)
        sceneIds.forEach { dest.writeLong(it) }
        dest.writeLong(homeId)
    }
    class Creator : Parcelable.Creator<SceneSubOpera> {
        override fun createFromParcel(source: Parcel): SceneSubOpera {
            val len = source.readInt()
            val sceneIds = HashSet<Long>(len)
            var temp = len
            var tempV = 0L
            // 读取len个场景ID，之后的一个long是homeId
            while (true) {
                tempV = source.readLong()
                // The loop reads one long more than len. With len 2 it adds two IDs, then breaks
                // on the third read, so tempV then holds homeId.
                if (temp == 0) break
                sceneIds.add(tempV)
                temp--
            }
            return SceneSubOpera(sceneIds, tempV)
        }

        override fun newArray(size: Int): Array<SceneSubOpera?> { return arrayOfNulls(size) }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SceneSubOpera> = Creator()
    }
}
