package com.ixrario.host.ssdp

/**
 * Host ip 与 sn
 */
class HostIpSn(var sn: String, var ip: String) {

    /**
     * Returns only the serial, so list displays show the sn, not the ip.
     */
    override fun toString(): String {
        return sn
    }
}
