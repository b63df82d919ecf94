/*
 * Feeds a list of GtBrandNode to a grid, one item_gt_brand_grid cell per node. getItem returns the
 * node itself and positions serve as item ids. A recycled cell is reused rather than inflated
 * again.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.GtBrandNode

/**
 * The cells under one GtBrandAdapter row: each shows a child node's name.
 */
class GtBrandGridAdapter(var context: Context, var data: List<GtBrandNode>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_gt_brand_grid, null)
        // The name is set on every call, so a reused cell shows the node at the current position.
        convertView.findViewById<TextView>(R.id.brandName).text = data[position].name
        return convertView
    }

    override fun getItem(position: Int): GtBrandNode = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
