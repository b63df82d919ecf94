/*
 * Callback that receives the group and type chosen in the product-type picker.
 */
package com.ixrario.smart.dev.ui.widget

import com.ixrario.smart.dev.api.response.ProductTypeNode

interface ProductTypeListener {

    fun onProductTypeSelect(group: ProductTypeNode, type: ProductTypeNode)

}
