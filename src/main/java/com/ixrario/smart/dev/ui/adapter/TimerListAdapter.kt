/*
 * Shows each TimerItem as a row with its time, repeat text, an on/off switch and a delete area,
 * and passes taps to the optional recyclerViewItemListener. Switch taps send "open" or "close",
 * the delete area sends "delete", and a tap on the row sends an item click. The listener must be
 * assigned before any of these events are reported. Until then they are ignored, although a switch
 * tap still updates the item's open flag.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.TimerItem
import com.elvarel.frame.listener.RecyclerViewItemListener

/**
 * 定时任务列表
 */
class TimerListAdapter(var context: Context, var data: ArrayList<TimerItem>) : RecyclerView.Adapter<TimerListAdapter.SlideViewHolder>() {


    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_timer_list, viewGroup, false)
        return SlideViewHolder(view)
    }


    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        // Types 1 and 2 show a fixed sunrise or sunset label instead of a clock time.
        when (model.type) {
            1 -> {
                slideViewHolder.timerTime.text = "日出时间"
            }
            2 -> {
                slideViewHolder.timerTime.text = "日落时间"
            }
            else -> {
                // Any other type, such as 0, shows model.time as it is.
                slideViewHolder.timerTime.text = model.time
            }
        }
        slideViewHolder.timerRepeat.text = model.desc
        // The switch state comes from the model. Because rows are recycled, the listener set next
        // replaces the one left from the previous bind.
        slideViewHolder.timerSwitch.isChecked = model.open
        slideViewHolder.timerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            // only react to user taps, not to programmatic setChecked calls
            if (buttonView.isPressed) {
                // Writing the choice back into data keeps the switch correct when this row is
                // bound again after scrolling.
                data[position].open = isChecked
                if (::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemMenuClick(if (isChecked) "open" else "close", position, model)
                }
            }
        }
        // Only reports "delete". The adapter does not remove the item from data itself.
        slideViewHolder.listDelete.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, model)
            }
        }
        slideViewHolder.itemView.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(position, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.count()
    }


    /**
     * ViewHolder
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timerTime: TextView = itemView.findViewById(R.id.timerTime)
        val timerRepeat: TextView = itemView.findViewById(R.id.timerRepeat)
        val timerSwitch: CheckBox = itemView.findViewById(R.id.timerSwitch)
        val listDelete: RelativeLayout = itemView.findViewById(R.id.listDelete)

    }

    /**
     * Each callback checks isInitialized, so an unassigned listener drops events instead of
     * throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<TimerItem>
}
