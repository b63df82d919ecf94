package com.ixrario.smart.dev.api.request

/**
 * 给网关发送MQ消息
 */
class HostDownMq(var projectCode: String, var deviceSn: String, var topic: String, var payload: String)
