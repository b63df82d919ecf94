/*
 * Supplies the discovery address and port and builds the M-SEARCH request as CRLF-terminated
 * header lines, closed by a blank line.
 */
package com.ixrario.host.ssdp

/**
 * Ssdp配置
 */
object SsdpConfig {
    // The system property points the search at another address (runs and tests use loopback).
    val ADDRESS: String = System.getProperty("ssdp.address", "239.255.255.250")
    const val PORT = 1900

    private const val M_SEARCH = "M-SEARCH * HTTP/1.1"
    /**
     * Built once when the object is first used, so the ssdp.address property must be set before
     * then.
     */
    private val HOST = "HOST:$ADDRESS:$PORT"
    private const val MAN = "MAN:\"ssdp:discover\""
    private const val mMX = 3
    private const val SEARCH_TARGET = "ST:ixrario-amxbox:device"
    private const val NTS = "NTS:ssdp:alive"
    private const val NEWLINE = "\r\n"

    fun getMessage(): String {
        return M_SEARCH + NEWLINE +
            HOST + NEWLINE +
            MAN + NEWLINE +
            "MX:$mMX" + NEWLINE +
            SEARCH_TARGET + NEWLINE +
            NTS + NEWLINE +
            NEWLINE
    }

}
