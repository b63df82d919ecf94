/*
 * Plain timer record. executeTime is lateinit and throws if it is read before assignment.
 */
package com.ixrario.smart.dev.api.response

import java.util.Date

class TimerBean {
    var id: Long = 0L
    var taskName:String = ""
    var dayStr = ""
    var timeStr = ""
    var roomPath = ""
    lateinit var executeTime: Date
    var state = 0
    var open = true
    var timerId = 0L
}
