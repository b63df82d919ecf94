package com.ixrario.smart.dev.api.request

/**
 * 查询设备参数列表的请求
 */
class ParamReq(var productId: Long, var type: String)
