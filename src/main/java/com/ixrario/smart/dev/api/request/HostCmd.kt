package com.ixrario.smart.dev.api.request

/**
 * 发送给网关的命令
 */
class HostCmd(var projectCode: String, var deviceSn: String, var cmd: HashMap<String, String>)
