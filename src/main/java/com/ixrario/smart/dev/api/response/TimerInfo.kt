/*
 * Holds a timer tied to a scene, with its time, type, repeat flag, loop and description strings
 * and on/off state, and makes it Parcelable. It has no no-arg constructor, so callers either pass
 * every value or rebuild it from a Parcel. Both paths set each property after its initializer has
 * run.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable

class TimerInfo : Parcelable {
    var sceneId = 0L
    var sceneName = ""
    var time = ""
    var type = 0
    var repeat = false
    var loops = ""
    var desc = ""
    var open = false

    constructor(sceneId: Long,
                sceneName: String,
                time: String,
                type: Int,
                repeat: Boolean,
                loops: String,
                desc: String,
                open: Boolean) {
        this.sceneId = sceneId
        this.sceneName = sceneName
        this.time = time
        this.type = type
        this.repeat = repeat
        this.loops = loops
        this.desc = desc
        this.open = open
    }

    constructor(parcel: Parcel) {
        sceneId = parcel.readLong()
        // !! throws NullPointerException on a null string. writeToParcel never writes one here,
        // because these properties are non-null.
        sceneName = parcel.readString()!!
        time = parcel.readString()!!
        type = parcel.readInt()
        // Booleans travel as ints: writeToParcel stores 1 or 0, and any non-zero value read back
        // counts as true, so repeat and open survive the round trip.
        repeat = parcel.readInt() != 0
        loops = parcel.readString()!!
        desc = parcel.readString()!!
        open = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(sceneId)
        parcel.writeString(sceneName)
        parcel.writeString(time)
        parcel.writeInt(type)
        parcel.writeInt(if (repeat) 1 else 0)
        parcel.writeString(loops)
        parcel.writeString(desc)
        parcel.writeInt(if (open) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimerInfo> {
        override fun createFromParcel(parcel: Parcel): TimerInfo {
            return TimerInfo(parcel)
        }

        override fun newArray(size: Int): Array<TimerInfo?> {
            return arrayOfNulls(size)
        }
    }
}
