/*
 * Receives the name of the mode picked in the air conditioner mode popup.
 */
package com.ixrario.smart.dev.ui.widget

interface AirConditionerModelListener {
    fun onModelCheck(model: String)
}
