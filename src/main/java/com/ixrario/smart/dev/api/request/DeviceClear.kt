/*
 * Groups a home id, an int array of types and a gateway id into one mutable request.
 */
package com.ixrario.smart.dev.api.request

class DeviceClear(homeId: Long, types: IntArray, gatewayId: Long) {
    var homeId = 0L
    var types: IntArray = IntArray(0)
    var gatewayId = 0L

    init {
        this.homeId = homeId
        // Keeps the caller's array reference rather than a copy, so later edits to that array show
        // here.
        this.types = types
        this.gatewayId = gatewayId
    }
}
