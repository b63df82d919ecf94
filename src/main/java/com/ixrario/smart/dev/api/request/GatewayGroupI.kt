/*
 * Holds addr, group and st like GatewayGroupConfig, but without the channel set.
 */
package com.ixrario.smart.dev.api.request

class GatewayGroupI(
    addr: Int,
    group: Int,
    st: Int
) {
    var addr: Int = 0
    var group: Int = 0
    var st: Int = 0

    init {
        this.addr = addr
        this.group = group
        this.st = st
    }
}
