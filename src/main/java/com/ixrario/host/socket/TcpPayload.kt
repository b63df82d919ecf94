/*
 * A generic message envelope holding handle, type, time and an optional payload, which toString
 * renders as JSON with Gson.
 */
package com.ixrario.host.socket

import com.google.gson.Gson

class TcpPayload<T> {
    var handle: String? = null
    var type: String? = null
    var time: String? = null
    var payload: T? = null

    constructor(handle: String?, type: String?, time: String?) {
        this.handle = handle
        this.type = type
        this.time = time
    }

    constructor(handle: String?, type: String?, time: String?, payload: T?) {
        this.handle = handle
        this.type = type
        this.time = time
        this.payload = payload
    }

    override fun toString(): String {
        // Builds a new Gson on each call. Under Gson's default settings, null fields are left out
        // of the JSON.
        return Gson().toJson(this)
    }
}
