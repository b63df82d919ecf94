package com.ixrario.smart.dev.api.request

/**
 * 设置面板Key的配置
 */
class PanelKeyConfig(
    var homeId: Long,
    var panelId: Long,
    var keyIndex: Int,
    var keyName: String?,
    var type: Int,
    var typeName: String,
    var configType: Int,
    var deviceJson: String?,
    var deviceCmd: String?,
    var task1Json: String?,
    var task2Json: String?,
    var task1Cmd: String?,
    var task2Cmd: String?
)
