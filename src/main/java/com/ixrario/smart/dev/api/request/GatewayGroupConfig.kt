/*
 * Holds addr, group and st codes plus a set of channel numbers. Because the set is a HashSet, a
 * channel added twice is kept only once.
 */
package com.ixrario.smart.dev.api.request

class GatewayGroupConfig(
    addr: Int,
    group: Int,
    st: Int,
    channel: HashSet<Int>
) {
    var addr: Int = 0
    var group: Int = 0
    var st: Int = 0
    var channel: HashSet<Int> = HashSet()

    init {
        this.addr = addr
        this.group = group
        this.st = st
        this.channel = channel
    }
}
