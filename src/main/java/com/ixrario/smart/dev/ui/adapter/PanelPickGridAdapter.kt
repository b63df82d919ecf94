/*
 * Fills a grid of exactly four cells with named panel icons from a string list. A cell reuses its
 * view when one is given and shows the name with an icon looked up in WeatherUtils.panelIcons.
 * When the list is shorter than the grid, the remaining cells show an empty placeholder.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.WeatherUtils

class PanelPickGridAdapter(
        var context: Context,
        var data: List<String>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        when {
            convertView == null -> convertView = LayoutInflater.from(context).inflate(R.layout
                    .item_panel_pick_grid, null)
        }
        // Cells beyond the data show an empty placeholder
        if(position<0||data.size<=position){
            convertView!!.findViewById<RelativeLayout>(R.id.iconView).visibility= View.GONE
            convertView!!.findViewById<RelativeLayout>(R.id.nullView).visibility=View.VISIBLE
        }else{
            convertView!!.findViewById<RelativeLayout>(R.id.iconView).visibility= View.VISIBLE
            convertView!!.findViewById<RelativeLayout>(R.id.nullView).visibility=View.GONE
            convertView!!.findViewById<TextView>(R.id.iconName).text = data[position]
            val iconImage = convertView!!.findViewById<ImageView>(R.id.iconImage)
            // A name with no entry in the map clears the image, so a reused cell does not keep its
            // previous icon.
            WeatherUtils.panelIcons[data[position]]?.let { iconImage.setImageResource(it) }
                    ?: iconImage.setImageDrawable(null)
        }

        return convertView!!
    }

    override fun getItem(position: Int): String {
        // Returns the position as text, for example "2" for position 2, not the name from data.
        return "$position"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // Fixed at four, so with two names, positions 2 and 3 take the placeholder branch.
        return 4
    }
}
