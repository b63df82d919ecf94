package com.ixrario.smart.dev.ui.widget

interface EffectTimeListener {
    /**
     * end may be earlier than start, which the dialog shows as next day.
     */
    fun onEffectTimeSet(start: String, end: String)
}
