/*
 * Defines the string codes that tag message payloads by kind: 1xxx for registration, commands,
 * heartbeat and gateway traffic, 2xxx for property control and parameters, 3xxx for scenes, and
 * 6xxx for gateway group query, configuration and deletion.
 */
package com.ixrario.smart.dev.common

object PayloadType {

    const val TCP_REGISTER = "1001"        //注册
    const val TCP_CMD = "1002"             //发送指令
    const val TCP_CONFIG = "1003"          //设置设备
    const val HOST_BACK = "1004"           //网关返回
    const val TCP_HEART = "1005"           //心跳
    const val DEVICE_LOCATION = "1008"     //定位
    const val HOST_DOWN = "1007"           //网关下发
    const val TCP_PARAM = "2002"           //下发参数
    const val TCP_CONTROL = "2001"           //属性控制
    const val TCP_CONTROL_DEBUG = "2004"           //属性控制（调试）
    const val TCP_SCENE_HOST = "3002"      //场景（开关）
    const val TCP_SCENE_PANEL = "3006"     //场景（面板按键）

    const val GATEWAY_GROUP_VIEW = "6001"     //网关分组查询下发
    const val GATEWAY_GROUP_CONFIG = "6002"     //网关分组配置下发
    const val GATEWAY_GROUP_DELETE = "6003"     //网关分组删除下发

}
