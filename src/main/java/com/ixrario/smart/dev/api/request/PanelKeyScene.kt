package com.ixrario.smart.dev.api.request

/**
 * 绑定场景到面板按键上去
 */
class PanelKeyScene(
    var panelKeyId: Long,
    var homeId: Long,
    var panelId: Long,
    var roomId: Long,
    var panelName: String,
    var addr: Int,
    var keyName: String,
    var keyChannel: Int,
    var type: Int,
    var typeName: String,
    var configType: Int,
    var state: Int
)
