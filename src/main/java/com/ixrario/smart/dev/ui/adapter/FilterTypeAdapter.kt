/*
 * Binds plain strings to a RecyclerView: each CheckBox shows one string from data, and a tap hands
 * its index and text to recyclerViewItemListener.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.elvarel.frame.listener.RecyclerViewItemListener

class FilterTypeAdapter(var context: Context,var data: ArrayList<String>) : RecyclerView.Adapter<FilterTypeAdapter.SlideViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        // Inflated against the parent with attachToRoot false, so the layout's params fit the
        // RecyclerView, which attaches the view itself.
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_filter_type, viewGroup, false)
        return SlideViewHolder(view)
    }

    /**
     * Left unset, row taps do nothing.
     */
    lateinit var recyclerViewItemListener:RecyclerViewItemListener<String>

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        slideViewHolder.roomName.text = data[i]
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
        /**
         * Looked up once per holder so binding avoids repeated findViewById calls.
         */
        val roomName: CheckBox = itemView.findViewById(R.id.roomName)

    }
}
