/*
 * Shows rooms in a RecyclerView followed by one extra footer row. View type 0 marks a room row at
 * positions below the room count, and type 1 marks the spacer after the last room, so
 * getItemCount, getItemViewType and onBindViewHolder must all agree on the room count plus one.
 * Room rows show the room's name and icon and report taps on their menu button to the optional
 * listener with the action "menu", the row index and the room.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.utils.CommonUtils

class RoomListAdapter(var context: Context, var data: ArrayList<RoomEntity>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<RoomEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        // Here i is the view type returned by getItemViewType, not a position.
        if (i == 0) {
            val view: View = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_room_list, viewGroup, false)
            holder = RoomView(view)
        } else {
            // Empty spacer shown after the last room
            val view: View = View(context)
            // 96 dp is converted to pixels for the screen density, so at least that much blank
            // space follows the last room.
            view.minimumHeight = CommonUtils.dp2px(context, 96f)
            holder = FooterView(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 rooms, positions 0 to 2 give 0, and position 3, the footer, gives 1.
        return if (position < data.size) 0 else 1
    }

    override fun onBindViewHolder(slideViewHolder: RecyclerView.ViewHolder, i: Int) {
        // The footer holder is skipped, since there is no room at index data.size.
        if (slideViewHolder is RoomView) {
            val model = data[i]
            slideViewHolder.homeName.text = model.name
            slideViewHolder.homeParent.text = model.name
            slideViewHolder.homeAir.text = "18℃ 300lux"
            slideViewHolder.homeMenu.setOnClickListener {
                if (::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemMenuClick("menu", i, model)
                }
            }
            Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_room_normal)
                .into(slideViewHolder.homeIcon)
        }
    }

    override fun getItemCount(): Int {
        return data.size + 1
    }

    inner class FooterView(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class RoomView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val homeName: TextView = itemView.findViewById(R.id.homeName)
        val homeParent: TextView = itemView.findViewById(R.id.homeParent)
        val homeAir: TextView = itemView.findViewById(R.id.homeAir)
        val homeMenu: ImageButton = itemView.findViewById(R.id.homeMenu)
        val homeIcon: ImageView = itemView.findViewById(R.id.homeIcon)
    }

}
