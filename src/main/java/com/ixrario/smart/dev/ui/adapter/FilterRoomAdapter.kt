/*
 * Binds an ArrayList of RoomEntity to a RecyclerView, one CheckBox per room labelled with its
 * name, and forwards a row tap with its index and room to recyclerViewItemListener. The adapter
 * sets only the label, never the checked state.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.elvarel.frame.listener.RecyclerViewItemListener

class FilterRoomAdapter(var context: Context ,var data: ArrayList<RoomEntity>) : RecyclerView.Adapter<FilterRoomAdapter.SlideViewHolder>() {

    /**
     * Optional; row taps are ignored until it is assigned.
     */
    lateinit var recyclerViewItemListener:RecyclerViewItemListener<RoomEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_filter_room, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        slideViewHolder.roomName.text = data[i].name
        // Replaced on each bind; data[i] is read at tap time, so the listener gets whatever the
        // list holds at that index then.
        slideViewHolder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(i, data[i])
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val roomName: CheckBox = itemView.findViewById(R.id.roomName)

    }

}
