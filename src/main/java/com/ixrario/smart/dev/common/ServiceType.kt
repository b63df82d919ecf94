/*
 * Defines string keys that label kinds of service messages: UDP discovery, normal traffic and
 * control, scene and panel downloads, sensor data, connection loss, registration codes, network
 * state and message queue subscription.
 */
package com.ixrario.smart.dev.common

object ServiceType {

    const val UDP_DISCOVERY = "udp_discovery"           //发现组网
    const val UDP_NORMAL = "udp_normal"                 //正常通讯
    const val UDP_CONTROL = "udp_control"               //控制
    const val UDP_CONTROL2 = "udp_control2"             //控制
    const val UDP_SCENE_HOST = "udp_scene_host"         //场景（开关）
    const val UDP_SCENE_PANEL = "udp_scene_panel"       //场景（面板按键）
    const val SENSOR_DATA = "sensor_data"               //传感器数据
    const val DOWN_SCENE = "down_scene"               //场景
    const val DOWN_PANEL = "down_panel"
    const val DOWN_PROFILE = "down_profile"
    const val UDP_LOST = "udp_lost"               //掉线
    const val CONFIG_CODE = "config_code"               //注册码
    const val NET_TYPE = "net_type"                     //网络状态
    const val MQ_TOPIC = "mq_topic"                     //消息队列订阅

}
