/*
 * Parcelable carrier for four strings: task JSON, task command, scene properties and scene control
 * command. writeToParcel writes them in declaration order and Creator reads them back in that same
 * order, so both must change together.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable

class SceneTaskParcelize(
    var taskJson: String,
    var taskCmd: String,
    var sceneJson: String,//场景属性
    var sceneCmd: String//场景控制命令
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(taskJson)
        parcel.writeString(taskCmd)
        parcel.writeString(sceneJson)
        parcel.writeString(sceneCmd)
    }

    class Creator : Parcelable.Creator<SceneTaskParcelize> {
        override fun createFromParcel(parcel: Parcel): SceneTaskParcelize {
            // Reads four strings positionally; swapping any two reads would assign, for example,
            // taskCmd's text to taskJson. The !! holds because all four properties are non-null
            // when written.
            return SceneTaskParcelize(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(i: Int): Array<SceneTaskParcelize?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneTaskParcelize> = Creator()
    }
}
