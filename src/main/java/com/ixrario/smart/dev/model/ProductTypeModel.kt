/*
 * Groups a type name and code with a possibly null list of product entities.
 */
package com.ixrario.smart.dev.model

import com.ixrario.smart.db.entity.ProductEntity

class ProductTypeModel(
    var typeName: String,//类型名
    var typeCode: String,//类型代码
    var products: List<ProductEntity>?//品牌[产品]
)
