/*
 * Groups a home id, a gateway id and a list of HomeDeviceInfo into one request. The init block
 * replaces the zero and empty defaults with the constructor arguments.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.api.response.HomeDeviceInfo

class GatewayDevices(
    homeId: Long,
    gatewayId: Long,
    devices: List<HomeDeviceInfo>
) {
    var homeId = 0L
    var gatewayId = 0L
    var devices: List<HomeDeviceInfo> = listOf()

    init {
        this.homeId = homeId
        this.gatewayId = gatewayId
        this.devices = devices
    }
}
