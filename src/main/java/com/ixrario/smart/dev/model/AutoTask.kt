/*
 * Makes the automation action described in the KDoc Parcelable, so it can be passed between
 * Android components.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 自动化动作
 *
 * @property name 业务
 * @property type 动作key
 * @property sceneId 场景id
 * @property describe 动作描述
 */
class AutoTask(var name: String, var type: Int, var sceneId: Long, var describe: String) : Parcelable {

    /**
     * Reads a string, an int, a long and a string, in the same order that writeToParcel writes
     * them. Keep the two in step when adding a field. A null string in the parcel makes !! throw.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(type)
        parcel.writeLong(sceneId)
        parcel.writeString(describe)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AutoTask> {
        override fun createFromParcel(parcel: Parcel): AutoTask {
            return AutoTask(parcel)
        }

        override fun newArray(size: Int): Array<AutoTask?> {
            return arrayOfNulls(size)
        }
    }
}
