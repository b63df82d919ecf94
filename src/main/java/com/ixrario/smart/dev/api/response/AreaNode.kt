package com.ixrario.smart.dev.api.response

class AreaNode(
    var id: Long,//省市区编码
    var parentId: Long,// 父级id
    var name: String,//拼接后的区域名
    var originalName: String,//原始名称
    var lat: Double,//纬度
    var lon: Double,//经度
    var children: List<AreaNode>//子级
) {

    /**
     * The string form is only the joined area name, not the id.
     */
    override fun toString(): String {
        return name
    }
}
