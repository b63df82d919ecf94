/*
 * Time-stamped generic payload that toString renders as JSON through Gson.
 */
package com.ixrario.smart.dev.service.mq

import com.google.gson.Gson

class MQPayload<T> {
    var time: String? = null
    var payload: T? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
