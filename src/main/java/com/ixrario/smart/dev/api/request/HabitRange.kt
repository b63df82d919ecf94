package com.ixrario.smart.dev.api.request

/**
 * A home's comfort range for one habit ("温度", "湿度", ...), sent to home/get-habit and
 * home/modify-habit and read back from the "habit" reply. maxValue is the upper bound,
 * minValue the lower one.
 */
class HabitRange {
    var homeId: Long = 0
    var habitName: String = ""
    var maxValue: Int = 0
    var minValue: Int = 0
}
