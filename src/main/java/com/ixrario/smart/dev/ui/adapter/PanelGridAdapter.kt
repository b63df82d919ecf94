/*
 * Feeds weather module keys to a grid with one item_icon_grid cell each. The key is shown as text
 * and is also used to look up its icon in the map that WeatherUtils.getPanelIcons returns. getItem
 * returns the key and positions serve as ids.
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

/**
 * Each cell shows a weather module key and its panel icon from WeatherUtils.getPanelIcons().
 */
class PanelGridAdapter(var context: Context, var data: List<String>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_icon_grid, null)
        val name = data[position]
        convertView.findViewById<TextView>(R.id.iconName).text = name
        // The icon map is fetched again for every cell. A key that has no entry in the map leaves
        // the image view untouched.
        WeatherUtils.getPanelIcons()[name]?.let {
            convertView.findViewById<ImageView>(R.id.iconImage).setImageResource(it)
        }
        return convertView
    }

    override fun getItem(position: Int): String = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
