/*
 * Holds a project code, a device SN and four int values. Compared with DeviceControl, it lacks
 * address, channel and brand.
 */
package com.ixrario.smart.dev.api.request

class DeviceControl2(projectCode: String, deviceSn: String, st: Int, si: Int, fn: Int, fv: Int) {
        var projectCode = projectCode  // 项目编号
        var deviceSn = deviceSn        // 设备SN
        var st = st                    // 用户场景类型
        var si = si                    // 用户场景下标
        var fn = fn                    // 功能号
        var fv = fv                    // 功能值
    }
