/*
 * Parcelable record of one member of a home, holding user identity, role, tag, room data as a JSON
 * string and two timestamps. writeToParcel and Creator.createFromParcel use the same field order.
 */
package com.ixrario.smart.dev.api.response

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class HomeMember(
    var memberId: Long,
    var homeId: Long,
    var userId: Long,
    var username: String,
    var mobile: String,
    var header: String,
    var role: Int,
    var tag: String,
    var roomJson: String,
    var authTime: Date,
    var invalidTime: Date
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(memberId)
        parcel.writeLong(homeId)
        parcel.writeLong(userId)
        parcel.writeString(username)
        parcel.writeString(mobile)
        parcel.writeString(header)
        parcel.writeInt(role)
        parcel.writeString(tag)
        parcel.writeString(roomJson)
        // Each Date goes through Java serialization, not as a long, so a whole Date object is
        // stored for each timestamp.
        parcel.writeSerializable(authTime)
        parcel.writeSerializable(invalidTime)
    }

    class Creator : Parcelable.Creator<HomeMember> {
        override fun createFromParcel(parcel: Parcel): HomeMember {
            // Values are read in the order they were written. Each readSerializable result is cast
            // to Date, and the cast throws if the value is not a Date or is null.
            return HomeMember(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as Date,
                parcel.readSerializable() as Date
            )
        }

        override fun newArray(i: Int): Array<HomeMember?> {
            return arrayOfNulls(i)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<HomeMember> = Creator()
    }
}
