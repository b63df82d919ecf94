package com.ixrario.smart.dev.ui.widget

/**
 * 参数值设置的回调接口
 * */
interface ValueSetListener {
    /**
     * 参数的值
     * */
    fun onValueSet(value: Int);
}
