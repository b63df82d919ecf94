/*
 * Fills grid cells with rooms, showing each room's name and its icon loaded through Glide.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R

class RoomGridAdapter(var context: Context, var data: List<RoomEntity>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled cell when one is given; otherwise inflates a new one without
        // attaching it to the parent.
        val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_room_grid, null)
        val room = data[position]
        rootView.findViewById<TextView>(R.id.roomName).text = room.name
        rootView.findViewById<TextView>(R.id.roomFloor).text = room.name
        // If the room's icon fails to load, Glide shows the default room image instead.
        Glide.with(context).load(room.imageIcon).error(R.mipmap.ic_room_normal).into(rootView.findViewById<ImageView>(R.id.roomIcon))
        return rootView
    }

    override fun getItem(position: Int): RoomEntity {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are row positions, so they do not stay with a room when the data changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }

}
