package com.ixrario.smart.dev.api.request

/**
 * "homeId":"0",  长    家ID
"roomId":"0",   长    房间 id
"channel":"0",      int    通道号
"roomPath":"",     short    房间路径
"sceneId":"0",      长    关联场景id
"sceneName":"",     string    场景名称
"addr":"0",              int    节点地址
"state":"0",               int    状态 0设备掉线  1设备在线且处于关闭状态 2设备在线处于打开状态 3 设备故障 4设备未绑定
"sceneIcon":"",   string    场景 ICON
"taskJson":"",   string   任务配置地址
"taskCmd":"",   string   任务配置命令
"sceneJson":"",   string    场景配置地址
"sceneCmd":"",   string    场景配置命令
 */
class SmartSceneInfo {
    /**
     * Every field starts at zero or an empty string, so a field never assigned reads as 0 or ""
     * rather than null.
     */
    var homeId: Long = 0
    var roomId: Long = 0
    var channel: Int = 0
    var roomPath: String = ""
    var sceneId: Long = 0
    var sceneName: String = ""
    var addr: Int = 0
    var state: Int = 0
    var sceneIcon: String = ""
    var taskJson: String = ""
    var taskCmd: String = ""
    var sceneJson: String = ""
    var sceneCmd: String = ""
}
