/*
 * Packs a project code, a device SN and seven int values into one mutable request. Each property
 * just takes its constructor argument, with no checks on range or sign.
 */
package com.ixrario.smart.dev.api.request

class DeviceControl(
    projectCode: String,
    deviceSn: String,
    st: Int,
    si: Int,
    fn: Int,
    fv: Int,
    address: Int,
    channel: Int,
    brand: Int
) {
    var projectCode = projectCode
    var deviceSn = deviceSn
    var st = st
    var si = si
    var fn = fn
    var fv = fv
    var address = address
    var channel = channel
    var brand = brand
}
