/*
 * Feeds HomeMenu entries to a grid, one item_home_menu cell each. getItem returns the entry itself
 * and positions serve as ids. A recycled cell is reused and both of its views are refilled.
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
import com.ixrario.smart.dev.model.HomeMenu

/**
 * Each cell shows a menu entry's icon and name.
 */
class HomeMenuAdapter(var context: Context, var data: List<HomeMenu>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_home_menu, null)
        val item = data[position]
        // The icon and the name are both set on every call, so a reused cell never keeps the
        // previous entry's picture or label.
        convertView.findViewById<ImageView>(R.id.menuIcon).setImageResource(item.iconRes)
        convertView.findViewById<TextView>(R.id.menuName).text = item.name
        return convertView
    }

    override fun getItem(position: Int): HomeMenu = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
