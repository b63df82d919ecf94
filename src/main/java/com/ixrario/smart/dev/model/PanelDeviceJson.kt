/*
 * Mutable holder of one device's numeric fields, display name and command array.
 */
package com.ixrario.smart.dev.model

class PanelDeviceJson(
    var deviceId: Long,
    var st: Int,
    var si: Int,
    var brand: Int,
    var addr: Int,
    var channel: Int,
    var name: String,//设备名
    var cmd: IntArray
)
