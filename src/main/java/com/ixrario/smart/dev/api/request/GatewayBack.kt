/*
 * Pairs a numeric id with a backData string in mutable properties.
 */
package com.ixrario.smart.dev.api.request

class GatewayBack(id: Long, backData: String) {
    var id = 0L
    var backData = ""

    init {
        this.id = id
        this.backData = backData
    }
}
