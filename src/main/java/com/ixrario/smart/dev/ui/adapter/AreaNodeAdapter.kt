/*
 * Lists AreaNode entries by name only, inflating item_area_node for new rows and rebinding
 * recycled ones. getItem returns the node itself and getItemId returns its position, so ids shift
 * if the list order changes.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.AreaNode

class AreaNodeAdapter(var context: Context, var data: List<AreaNode>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_area_node, null)

        val areaNode = data[position]
        convertView.findViewById<TextView>(R.id.nodeName).text = areaNode.name
        return convertView
    }

    override fun getItem(position: Int): AreaNode = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
