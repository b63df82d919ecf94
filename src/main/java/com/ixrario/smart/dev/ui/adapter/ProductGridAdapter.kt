/*
 * Feeds a list of ProductEntity to a grid, one item_product_grid cell each. getItem returns the
 * entity itself and positions serve as ids. A recycled cell is reused rather than inflated again.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.db.entity.ProductEntity
import com.ixrario.smart.dev.R

/**
 * The cells under one ProductListAdapter row: each shows "brand·model", as the add screens do.
 */
class ProductGridAdapter(var context: Context, var data: List<ProductEntity>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_product_grid, null)
        val item = data[position]
        // The brand and the model are joined with a middle dot; for example, brand "A" and model
        // "X1" give "A·X1".
        convertView.findViewById<TextView>(R.id.productName).text = item.productBrand + "·" + item.productModel
        return convertView
    }

    override fun getItem(position: Int): ProductEntity = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
