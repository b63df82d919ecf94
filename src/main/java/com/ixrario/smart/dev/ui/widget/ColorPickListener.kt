/*
 * Callback through which the color dialog hands back the color confirmed by the user.
 */
package com.ixrario.smart.dev.ui.widget

/**
 * @Description 颜色选择回调
 */
interface ColorPickListener {
    fun onColorPick(color: Int)
}
