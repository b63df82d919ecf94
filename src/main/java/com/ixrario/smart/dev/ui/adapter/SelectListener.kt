/*
 * Callback pair that reports an item's id when it is selected or unselected.
 */
package com.ixrario.smart.dev.ui.adapter

interface SelectListener {

    fun selectedItem(id: Long)

    fun unselectedItem(id: Long)
}
