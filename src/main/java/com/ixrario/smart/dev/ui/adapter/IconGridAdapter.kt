/*
 * Fills grid cells from a list of IconItem, each cell showing the item's name and an image that
 * Glide loads from imageUrl. Cells are reused through convertView, and positions double as item
 * ids.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.IconItem

class IconGridAdapter(var context: Context, var data: List<IconItem>): BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_icon_grid, null)
        val item = data[position]
        val iconName: TextView = convertView.findViewById(R.id.iconName)
        iconName.text = item.name
        // Glide cancels any earlier load into the same ImageView, so a reused cell does not
        // receive an old image. A failed load shows ic_room_normal instead.
        Glide.with(context)
                .load(item.imageUrl)
                .error(R.mipmap.ic_room_normal)
                .into(convertView.findViewById<ImageView>(R.id.iconImage))
        return convertView
    }

    override fun getItem(position: Int): IconItem {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
