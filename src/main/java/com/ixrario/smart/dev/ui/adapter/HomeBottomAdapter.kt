/*
 * Feeds plain action labels to an AdapterView with one item_home_bottom cell each. getItem returns
 * the label itself and positions serve as ids. A recycled cell is reused when one is passed.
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
 * Each cell shows one action label.
 */
class HomeBottomAdapter(var context: Context, var data: List<String>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_home_bottom, null)
        // The label is rewritten on every call, so a reused cell shows the current position's
        // text.
        convertView.findViewById<TextView>(R.id.bottomName).text = data[position]
        return convertView
    }

    override fun getItem(position: Int): String = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
