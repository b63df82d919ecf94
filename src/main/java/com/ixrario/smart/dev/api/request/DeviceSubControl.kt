/*
 * Holds a project code, a device SN and a list of ControlBean entries.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.model.ControlBean

class DeviceSubControl(projectCode: String, deviceSn: String, controls: List<ControlBean>) {
    var projectCode = projectCode
    var deviceSn = deviceSn
    /**
     * Stores the given list reference, so it shares the caller's list.
     */
    var controls = controls
}
