/*
 * Shows rooms as rows with edit and delete controls, and also serves as the drag-and-drop touch
 * callback that reorders those rows. Edit and delete clicks pass an action string, the row
 * position and the entity to the optional listener. During a drag, each move changes the order of
 * `data` in place and animates the change. When the drag ends, the full reordered list is handed
 * to the listener once. The listener is lateinit, and every use checks isInitialized first, so the
 * adapter still works when no listener has been set.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.elvarel.frame.listener.RecyclerViewItemListener

class FloorRecyclerAdapter(
    var context: Context,
    var data: ArrayList<RoomEntity>
) : RecyclerView.Adapter<FloorRecyclerAdapter.SlideViewHolder>(), ItemTouchListener {

    /**
     * Optional; every call site checks isInitialized, so leaving it unset just drops menu and
     * reorder events instead of throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<RoomEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_floor_recycler, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.name.text = model.name
        // Both buttons report the position captured at bind time along with the model, tagged
        // "edit" or "delete" so one listener method serves both.
        slideViewHolder.edit.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("edit", position, model)
            }
        }
        slideViewHolder.delete.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Moves by removing and reinserting. For example, moving from 0 to 2 in [A,B,C] removes A to
     * give [B,C], then inserts at 2 to give [B,C,A]. Only the upper bound of each index is
     * checked.
     */
    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        if (fromPosition < data.size && targetPosition < data.size) {
            var entity = data[fromPosition]
            data.removeAt(fromPosition)
            data.add(targetPosition,entity)
            // Animates the move without rebinding the rows.
            notifyItemMoved(fromPosition,targetPosition)

        }
    }

    /**
     * Shrinks the picked-up row to 95% as visual drag feedback. The safe calls make a null holder
     * a no-op.
     */
    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    /**
     * Restores full scale and reports the whole list only here, at drag end, so the listener sees
     * one final order instead of every intermediate move.
     */
    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1f
        holder?.itemView?.scaleY = 1f
        if (this::recyclerViewItemListener.isInitialized) {
            recyclerViewItemListener.onItemMove(data)
        }
    }

    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {

    }


    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val edit: ImageButton
        val delete: FrameLayout

        init {
            name = itemView.findViewById(R.id.floorName)
            edit = itemView.findViewById(R.id.editName)
            delete = itemView.findViewById(R.id.listDelete)
        }

    }


}
