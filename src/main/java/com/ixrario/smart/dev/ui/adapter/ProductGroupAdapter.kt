/*
 * Shows product type groups as a single-choice set of radio buttons, one row per group, each
 * labelled with its type name. Two fields hold the selection: the index of the checked row and the
 * button that shows it, so checking a new row can uncheck the old one directly. Checking a row
 * reports it through the optional listener with the action "select", the row index and the group.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.elvarel.frame.listener.ListItemListener

class ProductGroupAdapter(var context: Context, var data: MutableList<ProductTypeNode>) : BaseAdapter() {
    /**
     * Radio button of the checked row; it stays unset until the row at the selected index has been
     * bound.
     */
    private lateinit var selectView : RadioButton
    /**
     * Index of the checked row, starting at 0.
     */
    private var selectPosition = 0
    lateinit var onItemListener: ListItemListener<ProductTypeNode>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_product_group, null)
        val productType = data[position]
        rootView.findViewById<RadioButton>(R.id.groupName).text = productType.typeName
        // The listener is removed before the checked state is set, so rebinding a recycled view
        // does not run the previous row's callback or report a false selection.
        rootView.findViewById<RadioButton>(R.id.groupName).setOnCheckedChangeListener(null)
        rootView.findViewById<RadioButton>(R.id.groupName).isChecked = position == selectPosition
        // The first group starts out selected
        if(position == selectPosition) {
            selectView = rootView.findViewById<RadioButton>(R.id.groupName)
        }
        rootView.findViewById<RadioButton>(R.id.groupName).setOnCheckedChangeListener{ button, isChecked ->
            if(isChecked) {
                if(::selectView.isInitialized) {
                    selectView.isChecked = false
                }
                selectView = button as RadioButton
                selectPosition = position
                if(::onItemListener.isInitialized) {
                    onItemListener.onItemMenuClick("select", position, productType)
                }
            }
        }
        return rootView
    }

    override fun getItem(position: Int): ProductTypeNode {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
