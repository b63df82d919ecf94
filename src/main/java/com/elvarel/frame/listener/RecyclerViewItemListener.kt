package com.elvarel.frame.listener

/**
 * Events of a RecyclerView adapter. Every method has an empty default, so a listener overrides
 * only the events it needs.
 */
interface RecyclerViewItemListener<T> {
    /** A tap on the row itself. */
    fun onItemClick(position: Int, value: T) {
    }

    /** A tap on a part of the row; tag names the action ("delete", "config", ...). */
    fun onItemMenuClick(tag: String, position: Int, value: T) {
    }

    /** The rows were reordered by dragging; data is the list in its new order. */
    fun onItemMove(data: ArrayList<T>) {
    }
}
