package com.ixrario.smart.dev.model

/**
 * 枚举选择 对象
 * @property fv 枚举值
 * @property value 枚举描述
 * @property checked 是否选中 （true：选中，false：未选中）
 */
class EnumCheck(var fv: Int, var value: String, var checked: Boolean) {
    /**
     * String conversion yields the description, not fv or the checked state.
     */
    override fun toString(): String {
        return value
    }
}
