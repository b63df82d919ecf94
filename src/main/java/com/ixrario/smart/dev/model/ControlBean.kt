/*
 * Mutable bundle of seven integers, with no behaviour of its own.
 */
package com.ixrario.smart.dev.model

class ControlBean(
        var st: Int,
        var si: Int,
        var fn: Int,
        var fv: Int,
        var address: Int,
        var channel: Int,
        var brand: Int
)
