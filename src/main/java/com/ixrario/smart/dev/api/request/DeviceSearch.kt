/*
 * Pairs a project code with a device SN in mutable properties.
 */
package com.ixrario.smart.dev.api.request

class DeviceSearch(projectCode: String, deviceSn: String) {
    var projectCode = projectCode
    var deviceSn = deviceSn
}
