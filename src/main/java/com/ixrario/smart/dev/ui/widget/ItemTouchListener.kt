/*
 * Callbacks an item-touch handler for a RecyclerView can report: an item moved between positions,
 * dismissed, selected or cleared.
 */
package com.ixrario.smart.dev.ui.widget

import androidx.recyclerview.widget.RecyclerView

interface ItemTouchListener {

    fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int)

    fun onItemDismiss(holder: RecyclerView.ViewHolder?)

    fun onItemSelect(holder: RecyclerView.ViewHolder?)

    fun onItemClear(holder: RecyclerView.ViewHolder?)
}
