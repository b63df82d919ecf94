/*
 * Single callback receiving a confirmed string value, which may be null.
 */
package com.ixrario.smart.dev.ui.widget

interface InputEditListener {
    fun onInputSure(value: String?)
}
