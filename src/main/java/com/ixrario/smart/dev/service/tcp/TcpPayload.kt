/*
 * Generic JSON envelope with handle, type and time strings.
 */
package com.ixrario.smart.dev.service.tcp

import com.google.gson.Gson

class TcpPayload<T>(var handle: String?, var type: String?, var time: String?, var payload: T?) {

    /**
     * Leaves payload null, which Gson omits by default.
     */
    constructor(handle: String?, type: String?, time: String?) : this(handle, type, time, null)

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
