/*
 * Parcelable description of one device inside a scene: identity, room, a delay with its display
 * text, and a map from control index to ControlFv value. Three secondary constructors build it
 * from a HomeDeviceInfo or a DeviceEntity with the same defaults: no delay, immediate-run text, an
 * empty controls map and type "dev". writeToParcel and Creator must agree field by field,
 * including the null flag for roomId and the size-prefixed map, or every later field is misread.
 */
package com.ixrario.smart.dev.model

import android.os.Parcel
import android.os.Parcelable
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.api.response.HomeDeviceInfo

class SceneDevice(
    var deviceId: Long,
    var deviceName: String,
    var productId: Long,
    var typeId: Long,
    var imageIcon: String?,
    var roomId: Long?,
    var roomName: String?,
    var delaySecond: Long,//延迟执行，单位秒
    var delayDisplay: String,//延迟执行描述
    var controlsMap: HashMap<Int, ControlFv>,//控件索引，控件绑定值
    var index: Int,//设备类型索引
    var type: String?//设备或场景
) : Parcelable {
    /**
     * Starts a device with no delay, an empty controls map and index 0; delaySecond and
     * controlsMap are filled in afterwards by callers.
     */
    constructor(device: HomeDeviceInfo) : this(
        device.deviceId,
        device.deviceName,
        device.productId,
        device.typeId,
        device.imageIcon,
        device.roomId,
        device.roomName,
        0,
        "立即执行",
        hashMapOf(),
        0,
        "dev"
    )

    /**
     * Same defaults as the DeviceEntity constructor below, except the caller supplies the index.
     */
    constructor(device: DeviceEntity, index: Int) : this(
        device.deviceId,
        device.name,
        device.productId,
        device.typeId,
        device.imageIcon,
        device.roomId,
        device.roomName,
        0,
        "立即执行",
        hashMapOf(),
        index,
        "dev"
    )

    /**
     * Defaults the index to 0.
     */
    constructor(device: DeviceEntity) : this(
        device.deviceId,
        device.name,
        device.productId,
        device.typeId,
        device.imageIcon,
        device.roomId,
        device.roomName,
        0,
        "立即执行",
        hashMapOf(),
        0,
        "dev"
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(deviceId)
        parcel.writeString(deviceName)
        parcel.writeLong(productId)
        parcel.writeLong(typeId)
        parcel.writeString(imageIcon)
        // A Long? has no direct Parcel form, so an int flag comes first: 1 means a long follows, 0
        // means nothing follows.
        if (roomId != null) {
            parcel.writeInt(1)
            parcel.writeLong(roomId!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(roomName)
        parcel.writeLong(delaySecond)
        parcel.writeString(delayDisplay)
        // The count comes first so the reader knows how many key and value pairs to consume; for
        // two controls the stream holds 2, key, value, key, value.
        parcel.writeInt(controlsMap.size)
        for ((key1, value1) in controlsMap) {
            parcel.writeInt(key1)
            // Each ControlFv writes itself inline, so its fields sit between this key and the next
            // one.
            value1.writeToParcel(parcel, 0)
        }
        parcel.writeInt(index)
        parcel.writeString(type)
    }

    class Creator : Parcelable.Creator<SceneDevice> {
        override fun createFromParcel(parcel: Parcel): SceneDevice {
            val deviceId = parcel.readLong()
            val deviceName = parcel.readString()
            val productId = parcel.readLong()
            val typeId = parcel.readLong()
            val imageIcon = parcel.readString()
            // Reads the long only when the flag is non-zero, mirroring the write side; a flag of 0
            // yields a null roomId.
            val roomId = if (parcel.readInt() != 0) parcel.readLong() else null
            val roomName = parcel.readString()
            val delaySecond = parcel.readLong()
            val delayDisplay = parcel.readString()
            val size = parcel.readInt()
            // Sized from the stored count so the map need not grow while it is being filled.
            val map = HashMap<Int, ControlFv>(size)
            for (i in 0 until size) {
                val key = parcel.readInt()
                // Delegates to ControlFv's own Creator, which must consume exactly what
                // ControlFv.writeToParcel wrote.
                val value = ControlFv.CREATOR.createFromParcel(parcel)
                map[key] = value
            }
            val index = parcel.readInt()
            val type = parcel.readString()
            // deviceName and delayDisplay were written from non-null properties, so the !! below
            // holds for parcels produced by writeToParcel.
            return SceneDevice(
                deviceId,
                deviceName!!,
                productId,
                typeId,
                imageIcon,
                roomId,
                roomName,
                delaySecond,
                delayDisplay!!,
                map,
                index,
                type
            )
        }

        override fun newArray(i: Int): Array<SceneDevice?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneDevice> = Creator()
    }
}
