/*
 * Receives the value and digit text picked in the hex dialogs.
 */
package com.ixrario.smart.dev.ui.widget

interface HexPickListener {

    fun onHexPick(number: Int, hex: String?)

}
