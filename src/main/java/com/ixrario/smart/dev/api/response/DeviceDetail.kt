/*
 * Holds only the count of enabled timers, which starts at zero.
 */
package com.ixrario.smart.dev.api.response

class DeviceDetail {
    //启用的定时数量
    var timerCount: Long = 0
}
