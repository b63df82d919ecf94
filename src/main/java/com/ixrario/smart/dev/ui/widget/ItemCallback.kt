/*
 * Adapts ItemTouchHelper callbacks to an ItemTouchListener. getMovementFlags chooses the drag
 * directions from the layout manager. During a drag, onSelectedChanged, onMove and clearView
 * forward each step, so the listener sees a selection, any number of moves, and then a clear.
 */
package com.ixrario.smart.dev.ui.widget

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a RecyclerView: a long press starts the drag (up/down in a list, any
 * direction in a grid); moves, selection and release go to the listener. No swipe.
 */
class ItemCallback(private val itemTouchListener: ItemTouchListener) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Only a GridLayoutManager gets all four directions; any other layout manager, including a
        // horizontal one, gets up and down.
        val dragFlags = if (recyclerView.layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        // The swipe flags are 0, so no swipe direction is enabled.
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        itemTouchListener.onItemMove(viewHolder, viewHolder.adapterPosition, target.adapterPosition)
        // Returning true reports every move as accepted; updating the adapter is left to
        // onItemMove.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        itemTouchListener.onItemDismiss(viewHolder)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // On release, ItemTouchHelper passes the idle state with a null holder; that is filtered
        // out here, so the end of a drag reaches the listener only through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            itemTouchListener.onItemSelect(viewHolder)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        itemTouchListener.onItemClear(viewHolder)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false
}
