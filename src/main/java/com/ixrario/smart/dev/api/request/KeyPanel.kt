package com.ixrario.smart.dev.api.request

/**
 * 按键面板请求
 */
class KeyPanel(
    var homeId: Long,
    var roomId: Long,
    var gatewayId: Long,
    var panelName: String,
    var type: Int,
    var addr: Int,
    var supportSense: Boolean
)
