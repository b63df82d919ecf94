/*
 * Callback that receives a delay in seconds and its display label.
 */
package com.ixrario.smart.dev.ui.widget

interface DelaySetListener {
    /**
     * second秒后执行
     */
    fun onDelaySet(second: Long,display:String)
}
