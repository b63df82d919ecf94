package com.ixrario.smart.dev.service.mq

import com.google.gson.Gson

import kotlin.NotImplementedError

/**
 * Generic envelope: type and time default to empty strings and payload to null.
 */
class BasePayload<T> {
    var type: String = ""
    var time: String = ""
    var payload: T? = null

    constructor() {
        throw NotImplementedError()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
