/*
 * Shows one section per product type: a title with the type name, then a non-scrolling grid of
 * that type's products, or an empty-state text when the type has none. Each bind gives the grid a
 * fresh ProductGridAdapter and a click handler. A tap on a product is reported through the
 * optional listener as "select" with the product's index inside that type's list, not the
 * section's index.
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
import com.ixrario.smart.dev.model.ProductTypeModel
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.UnScrollGridView

class ProductListAdapter(var context: Context, var data: MutableList<ProductTypeModel>) : BaseAdapter() {
    lateinit var onItemListener: ListItemListener<ProductEntity>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_product_list, null)
        val productType = data[position]
        rootView.findViewById<TextView>(R.id.typeName).text = productType.typeName
        val products = productType.products
        // Null and empty product lists both show the empty text, but only a non-null list gets a
        // grid adapter below.
        if(products.isNullOrEmpty()) {
            rootView.findViewById<UnScrollGridView>(R.id.productList).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.productNull).visibility = View.VISIBLE
        } else {
            rootView.findViewById<UnScrollGridView>(R.id.productList).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.productNull).visibility = View.GONE
        }
        products?.run {
            rootView.findViewById<UnScrollGridView>(R.id.productList).adapter = ProductGridAdapter(context, products)
            rootView.findViewById<UnScrollGridView>(R.id.productList).setOnItemClickListener { _, _, p, _ ->
                if(this@ProductListAdapter::onItemListener.isInitialized) {
                    onItemListener.onItemMenuClick("select", p, products[p])
                }
            }
        }
        return rootView
    }

    override fun getItem(position: Int): ProductTypeModel {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
