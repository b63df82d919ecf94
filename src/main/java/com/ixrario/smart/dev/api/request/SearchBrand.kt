package com.ixrario.smart.dev.api.request

/**
 * 按设备大类(st / 100)查询品牌型号列表的请求
 */
class SearchBrand(var st: Int)
