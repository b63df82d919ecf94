/*
 * Shows a two-wheel picker pinned to the bottom of the screen: the first wheel lists product
 * groups and the second lists the types of the chosen group. The chosen pair goes to a
 * ProductTypeListener. Picking a group rebuilds the types wheel from that group's children, and
 * confirm reads whatever item each wheel currently shows. Both wheels start with a blank
 * ProductTypeNode in first place, so either reported node may be that blank one.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button

import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.elvarel.frame.utils.CommonUtils

class ProductTypeDialog(
        context: Context,
        productTypeData: ArrayList<ProductTypeNode>,
        productTypeListener: ProductTypeListener
) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Confirm reports the current pair before closing; cancel falls through to dismiss without a
     * callback.
     */
    private val onClickListener = View.OnClickListener {
        val id = it.id
        if (id == this.findViewById<Button>(R.id.confirmSure).id) {
            val groupNode = (findViewById<WheelView>(R.id.groups)!!.adapter.getItem(
                    findViewById<WheelView>(R.id.groups)!!.currentItem) as ProductTypeNode)
            val typeNode = (findViewById<WheelView>(R.id.types)!!.adapter.getItem(
                    findViewById<WheelView>(R.id.types)!!.currentItem) as ProductTypeNode)
            productTypeListener.onProductTypeSelect(groupNode, typeNode)
        }
        dismiss()
    }

    /**
     * Rebuilds the types wheel for the group at index, with a blank node first and then that
     * group's children if it has any. It then resets the wheel to the first item, so a type from
     * the previous group cannot stay selected.
     */
    private val onItemSelectedListener = OnItemSelectedListener { index ->
        val groupNode = (findViewById<WheelView>(R.id.groups)!!.adapter.getItem(
                index) as ProductTypeNode)
        val typeData = ArrayList<ProductTypeNode>()
        typeData.add(ProductTypeNode())
        groupNode.children?.let { typeData.addAll(it) }
        findViewById<WheelView>(R.id.types)!!.adapter = ProductTypeWheelAdapter(typeData)
        findViewById<WheelView>(R.id.types)!!.currentItem = 0
    }

    init {
        setContentView(R.layout.dialog_product_type)

        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val dl = window.attributes
        dl.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = dl

        findViewById<WheelView>(R.id.groups).setCyclic(false)
        findViewById<WheelView>(R.id.types).setCyclic(false)

        // Inserts the blank entry into the caller's own list, so that list changes and gains one
        // more blank entry with each dialog built from it.
        productTypeData.add(0, ProductTypeNode())
        findViewById<WheelView>(R.id.groups)!!.adapter = ProductTypeWheelAdapter(productTypeData)
        findViewById<WheelView>(R.id.groups)!!.setOnItemSelectedListener(onItemSelectedListener)
        findViewById<WheelView>(R.id.groups)!!.currentItem = 0

        // Until a group is picked, the types wheel holds only the blank node.
        findViewById<WheelView>(R.id.types)!!.adapter = ProductTypeWheelAdapter(arrayListOf(ProductTypeNode()))

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }


}
