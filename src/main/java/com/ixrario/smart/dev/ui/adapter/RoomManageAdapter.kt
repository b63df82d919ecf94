/*
 * Lists floors, each row showing the floor name above a nested list of that floor's rooms built
 * with RoomChildAdapter. A tap on a nested room goes to onItemListener as a "select" menu click.
 * It carries the room's index within its floor and a new FloorRoom copied from that room's id,
 * roomId, node and name, with an empty list for its rooms.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.FloorRoom
import com.elvarel.frame.listener.ListItemListener
import kotlinx.android.synthetic.main.item_room_manage.view.*

/**
 * 房间管理适配器
 */
class RoomManageAdapter(var context: Context, var data: List<FloorRoom>) : BaseAdapter() {

    // Optional: until the caller assigns it, taps on rooms are dropped instead of throwing.
    lateinit var onItemListener: ListItemListener<FloorRoom>

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): FloorRoom {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row arrives with the previous floor's child adapter and click listener, which
        // are replaced below, or cleared when rooms is null.
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_room_manage, null)
        val model = getItem(position)
        v.floor.text = model.name
        model.rooms?.also {
            val adapter = RoomChildAdapter(context, it)
            v.roomList.adapter = adapter
            v.roomList.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (this@RoomManageAdapter::onItemListener.isInitialized) {
                        // Here position is the index within the inner room list, since it shadows
                        // the row position, so the floor itself is not passed on.
                        onItemListener.onItemMenuClick(
                            "select",
                            position,
                            FloorRoom(
                                it[position].id, it[position].roomId, it[position].node, it[position].name, ArrayList()
                            )
                        )
                    }
                }
            }
        } ?: run {
            v.roomList.adapter = null
            v.roomList.onItemClickListener = null
        }

        return v
    }
}
