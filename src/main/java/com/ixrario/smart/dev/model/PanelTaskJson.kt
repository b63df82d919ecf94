/*
 * Mutable holder of one device's numeric fields, delay, command array and index.
 */
package com.ixrario.smart.dev.model

class PanelTaskJson(
    var deviceId: Long,
    var st: Int,
    var si: Int,
    var brand: Int,
    var addr: Int,
    var channel: Int,
    var delay: Long,
    var cmd: IntArray,
    var index: Int//命令索引
)
