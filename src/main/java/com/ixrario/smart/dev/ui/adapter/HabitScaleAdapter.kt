/*
 * Feeds plain label strings to a list. getView inflates item_habit_scale only when no recycled
 * view is given. getItem returns the label itself and positions serve as ids.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R

/**
 * One 40dp row per scale label; HabitSetActivity measures the cover in rows of that height.
 */
class HabitScaleAdapter(var context: Context, var data: List<String>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_habit_scale, null)
        // The row height comes from the layout, not from this code, so the 40dp the measuring
        // relies on is set there.
        convertView.findViewById<TextView>(R.id.scaleText).text = data[position]
        return convertView
    }

    override fun getItem(position: Int): String = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
