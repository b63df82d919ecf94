/*
 * Callback through which the date dialog hands back the confirmed year, month and day.
 */
package com.ixrario.smart.dev.ui.widget

/**
 * @Description 日期选择回调
 */
interface DatePickListener {
    fun onDatePick(year: Int, month: Int, day: Int)
}
