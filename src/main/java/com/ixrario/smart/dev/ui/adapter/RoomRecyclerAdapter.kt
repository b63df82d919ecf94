/*
 * Binds room entities to a RecyclerView as name and icon rows, and lets the user reorder them by
 * drag through the ItemTouchListener callbacks. During a drag, onItemMove rearranges data in place
 * and notifies the moved item. When the row is released, onItemClear restores its scale and hands
 * the whole reordered list to recyclerViewItemListener.onItemMove, so the order is reported on
 * release, not on each step. data is the caller's list and is changed directly.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

class RoomRecyclerAdapter(var context: Context, var data: ArrayList<RoomEntity>) :
    RecyclerView.Adapter<RoomRecyclerAdapter.SlideViewHolder>(), ItemTouchListener {

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.roomName)
        val icon: ImageView = itemView.findViewById(R.id.roomIcon)
    }


    /**
     * Optional: clicks and reorder reports are skipped until the caller sets it.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<RoomEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_room_recycler, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.name.text = model.name
        // The icon loads asynchronously from imageIcon, and Glide drops any earlier request into
        // the same view when the row is rebound.
        Glide.with(context).load(model.imageIcon).apply(GlideUtils.loadRoomOptions()).into(slideViewHolder.icon)
        // The listener gets the holder's current position at click time. A move calls only
        // notifyItemMoved, which does not rebind.
        slideViewHolder.itemView.setOnClickListener {
            val currentPosition = slideViewHolder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION && ::recyclerViewItemListener.isInitialized) {
                // model was captured at bind and still matches this row after moves, because a
                // move keeps the holder with its item.
                recyclerViewItemListener.onItemClick(currentPosition, model)
            }
        }
    }

    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // Indices at or past the end are ignored. With [a, b, c], moving 0 to 2 removes a to leave
        // [b, c], then inserts it at index 2, giving [b, c, a].
        if (fromPosition < data.size && targetPosition < data.size) {
            val fireEntity = data[fromPosition]
            data.removeAt(fromPosition)
            data.add(targetPosition, fireEntity)
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        // Shrinks the picked-up row slightly as drag feedback, and onItemClear undoes it.
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1.0f
        holder?.itemView?.scaleY = 1.0f
        //更新排序
        if (::recyclerViewItemListener.isInitialized) {
            recyclerViewItemListener.onItemMove(data)
        }
    }

    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {

    }

}
