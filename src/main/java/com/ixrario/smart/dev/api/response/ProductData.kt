/*
 * Groups a product list with the root nodes of the product type tree.
 */
package com.ixrario.smart.dev.api.response

class ProductData(var products: ArrayList<ProductInfo>, var typeTree: ArrayList<ProductTypeNode>)
