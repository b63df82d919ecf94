/*
 * Feeds a floor's RoomEntity list to a list view, one item_room_child row per room. getItem
 * returns the room itself and positions serve as ids. A recycled row is reused when one is passed.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R

/**
 * The rooms of one floor in RoomManageAdapter: each row shows the room name.
 */
class RoomChildAdapter(var context: Context, var data: List<RoomEntity>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_room_child, null)
        // The name is set on every call, so a reused row shows the room at the current position.
        convertView.findViewById<TextView>(R.id.roomName).text = data[position].name
        return convertView
    }

    override fun getItem(position: Int): RoomEntity = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
