/*
 * Bundles a scene id, a home id, a TimerItem and a SceneDevice so they can pass through an Android
 * Parcel. writeToParcel writes the two longs and then lets the timer and the task write
 * themselves. CREATOR reads them back in that same order.
 */
package com.ixrario.smart.dev.api.request

import android.os.Parcel
import android.os.Parcelable

import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.TimerItem

class DeviceTimer(var sceneId: Long, var homeId: Long, var timer: TimerItem, var task: SceneDevice) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(sceneId)
        parcel.writeLong(homeId)
        // The order must match createFromParcel, because the nested creators read straight from
        // the same parcel; swapping timer and task would make both misread.
        timer.writeToParcel(parcel, 0)
        task.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<DeviceTimer> {
        override fun createFromParcel(parcel: Parcel): DeviceTimer {
            return DeviceTimer(
                parcel.readLong(),
                parcel.readLong(),
                TimerItem.CREATOR.createFromParcel(parcel),
                SceneDevice.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<DeviceTimer?> {
            return arrayOfNulls(size)
        }
    }
}
