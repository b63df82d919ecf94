/*
 * Generic envelope of type and time strings plus a payload, turned into Gson JSON by toString.
 */
package com.ixrario.smart.dev.service.mq

import com.google.gson.Gson

class BasePayload<T> {
    var type: String = ""
    var time: String = ""
    var payload: T? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
