package com.elvarel.frame.listener

/**
 * Row actions of a list or grid adapter. tag names the action ("menu", "select", "execute", ...).
 */
interface ListItemListener<T> {
    fun onItemMenuClick(tag: String, position: Int, value: T) {
    }
}
