/*
 * Pairs an int with display text, and toString shows only the text.
 */
package com.ixrario.smart.dev.api.response

class ParamEnumItem(var fv: Int, var value: String) {
    override fun toString(): String {
        return value
    }
}
