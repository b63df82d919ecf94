/*
 * Like DeviceSubControl, except that its controls list holds ParamValue items instead of
 * ControlBean entries.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.service.mq.ParamValue

class DeviceSubControl2(projectCode: String, deviceSn: String, controls: List<ParamValue>) {
    var projectCode = projectCode
    var deviceSn = deviceSn
    var controls = controls
}
