/*
 * Shows RoomEntity names as radio buttons in an adapter-backed list and keeps a single choice by
 * hand rather than through a RadioGroup. getView checks the row at selectPosition and records its
 * button in selectView. A tap unchecks that recorded button, stores the tapped one and its
 * position, then reports it to onItemListener as a "select" action.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.elvarel.frame.listener.ListItemListener

class FilterFloorAdapter(var context: Context, var data: List<RoomEntity>) :
    BaseAdapter() {
    private lateinit var selectView: RadioButton
    /**
     * Compared on every bind so that a recycled row shows the right state: after tapping row 2,
     * rows 0 and 1 redraw unchecked.
     */
    private var selectPosition = 0
    /**
     * Optional; when it was never assigned, taps still change the selection but nothing is told.
     */
    lateinit var onItemListener: ListItemListener<RoomEntity>
    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): RoomEntity {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_floor, null)!!
        }
        val model = getItem(position)
        val type = convertView.findViewById<RadioButton>(R.id.floorName)
        type.text = model.name
        type.isChecked = position == selectPosition
        if (type.isChecked) {
            selectView = type
        }
        // The first item starts out selected until the user picks another one
        if (!this::selectView.isInitialized && position == 0) {
            selectView = convertView.findViewById<View>(R.id.floorName) as RadioButton
            selectView.isChecked = true
        }
        // Set again on each bind, so the captured position and model match the row currently
        // shown, not the one this view held before reuse.
        convertView!!.findViewById<View>(R.id.floorName).setOnClickListener { v ->
            if (this::selectView.isInitialized) {
                selectView.isChecked = false
            }
            selectView = v as RadioButton
            selectPosition = position
            if (this::onItemListener.isInitialized) {
                onItemListener.onItemMenuClick("select", position, model)
            }
        }
        return convertView
    }
}
