/*
 * Adapts a list of ProductTypeNode to a picker wheel, with count, lookup by position and search
 * all delegating to areaData.
 */
package com.ixrario.smart.dev.ui.widget

import com.bigkoo.pickerview.adapter.WheelAdapter
import com.ixrario.smart.dev.api.response.ProductTypeNode

class ProductTypeWheelAdapter(var areaData: List<ProductTypeNode>) : WheelAdapter<ProductTypeNode> {

    override fun getItemsCount(): Int {
        return areaData.size
    }

    override fun getItem(index: Int): ProductTypeNode {
        return areaData[index]
    }

    /**
     * Returns -1 when the node is not in the list, as List.indexOf does.
     */
    override fun indexOf(o: ProductTypeNode?): Int {
        return areaData.indexOf(o)
    }
}
