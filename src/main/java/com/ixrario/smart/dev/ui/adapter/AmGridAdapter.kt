/*
 * Binds each AmBean to a grid cell showing its name, value and unit, with an icon looked up by
 * name in WeatherUtils.getPanelIcons(). A passed-in convertView is reused and rebound rather than
 * inflated again, and item ids are just positions.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.WeatherUtils
import com.ixrario.smart.dev.model.AmBean

class AmGridAdapter(var context: Context, var data: List<AmBean>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_am_grid, null)
        val item = data[position]
        convertView.findViewById<TextView>(R.id.iconName).text = item.name
        // The value goes through a string template, so its toString form is what appears.
        convertView.findViewById<TextView>(R.id.cellValue).text = "${item.value}"
        convertView.findViewById<TextView>(R.id.cellUnit).text = item.unit
        val icon = WeatherUtils.getPanelIcons()[item.name]
        // Names with no panel icon leave the image view empty.
        if (icon != null) {
            convertView.findViewById<ImageView>(R.id.iconImage).setImageResource(icon)
        } else {
            // Clearing is needed because a reused cell would otherwise keep the icon of the item
            // it showed before.
            convertView.findViewById<ImageView>(R.id.iconImage).setImageDrawable(null)
        }
        return convertView
    }

    override fun getItem(position: Int): AmBean = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
