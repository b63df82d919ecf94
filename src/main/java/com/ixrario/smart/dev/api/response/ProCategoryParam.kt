/*
 * Describes one parameter by name, type, min/max range, step and optional enum items, and toString
 * returns the name.
 */
package com.ixrario.smart.dev.api.response

class ProCategoryParam(
    var id: Long,
    var name: String,
    var fn: Int,
    var type: String,
    var minValue: Int,
    var maxValue: Int,
    var set: Boolean,
    var valueSet: Int,
    var stepValue: Int,
    var enumSet: String?,
    var enums: List<ParamEnumItem>? = null
) {
    override fun toString(): String {
        return name
    }
}
