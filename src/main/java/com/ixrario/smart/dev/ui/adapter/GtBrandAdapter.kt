/*
 * Shows each GtBrandNode as a row holding its name and, below it, either a nested grid of its
 * children or an empty placeholder. getView fills the row from data, gives the grid a
 * GtBrandGridAdapter over the node's children, and routes taps in that grid to onItemListener as a
 * "select" event carrying the parent and child codes.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.BrandModel
import com.ixrario.smart.dev.api.response.GtBrandNode
import com.elvarel.frame.listener.ListItemListener
import kotlinx.android.synthetic.main.item_gt_brand_list.view.*

class GtBrandAdapter(var context: Context, var data: List<GtBrandNode>): BaseAdapter() {

    // Optional: getView checks isInitialized before each call, so grid taps are ignored until a
    // caller assigns it.
    lateinit var onItemListener: ListItemListener<BrandModel>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_gt_brand_list, null)
        val model = data[position]
        val typeName: TextView = convertView.findViewById(R.id.typeName)
        typeName.text = model.name
        // A null or empty children list shows productNull. A null list also leaves any grid
        // adapter from a reused row in place, only hidden.
        if (model.children.isNullOrEmpty()) {
            convertView.productList.visibility = View.GONE
            convertView.productNull.visibility = View.VISIBLE
        } else {
            convertView.productList.visibility = View.VISIBLE
            convertView.productNull.visibility = View.GONE
        }
        model.children?.let { list ->
            convertView.productList.adapter = GtBrandGridAdapter(context, list)
            convertView.productList.setOnItemClickListener { _, _, which, _ ->
                if (this::onItemListener.isInitialized) {
                    onItemListener.onItemMenuClick("select", which, BrandModel(model.code, list[which].code))
                }
            }
        }
        return convertView
    }

    override fun getItem(position: Int): GtBrandNode {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
