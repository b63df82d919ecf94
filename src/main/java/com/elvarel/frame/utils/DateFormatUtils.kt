/*
 * Formats the current time or a given Date with Android's DateFormat and parses strings back to
 * Date. It also builds zero-padded countdown, time and date strings from numeric parts. The object
 * keeps no state, so each call reads the clock or its arguments afresh.
 */
package com.elvarel.frame.utils

import android.text.format.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 日期工具类
 */
object DateFormatUtils {
    const val DATE_FORMAT = "yyyy-MM-dd"
    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd kk:mm:ss"
    private const val TIME_FORMAT = "kk:mm:ss"

    //获取当前日期，转换成字符串形式
    fun getCurrentDate2Str(): String {
        return DateFormat.format(DATE_FORMAT, Date()).toString()
    }

    fun getCurrentDate2Str(format: String): String {
        return DateFormat.format(format, Date()).toString()
    }

    //获取当前时间，转换成字符串形式
    val currentTime2Str: String
        get() = DateFormat.format(TIME_FORMAT, Date()).toString()

    //获取当前时间，转换成字符串形式(带日期)
    val currentTimeStamp2Str: String
        get() = DateFormat.format(TIMESTAMP_FORMAT, Date()).toString()

    fun getDate2Str(d: Date, format: String): String {
        return DateFormat.format(format, d).toString()
    }

    /**
     * 获取当前日期 按照指定格式格式化
     * @param format 指定的格式
     * @return 格式化后的字符串
     */
    fun getCurrentTimeFormat(format: String?): String {
        val c = Calendar.getInstance()
        return DateFormat.format(format, c.time).toString()
    }

    /****
     * 获取当前时间
     */
    fun getCurrentTimeStamp(): String {
        val c = Calendar.getInstance()
        return DateFormat.format(TIMESTAMP_FORMAT, c.time).toString()
    }

    /**
     * Only ParseException is caught, and then the current time is returned, so a bad string cannot
     * be told apart from now; the parser uses the default locale.
     */
    fun getString2Date(date: String?, format: String?): Date {
        val sdf = SimpleDateFormat(format)
        return try {
            sdf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            Date()
        }
    }

    /**
     * Takes seconds: 90061 splits into 1 day, 1 hour, 1 minute and 1 second and gives 1天1时1分1秒.
     * 3725 has no whole day, so it falls through to 01:02:05.
     */
    fun getCountDownTimer(timer: Long): String {
        if (timer <= 0) return "已结束"
        val msg = StringBuffer()
        val i = (timer / (24 * 3600)).toInt()
        val j = timer % (24 * 3600)
        val k = (j / 3600).toInt()
        val o = j % 3600
        val m = (o / 60).toInt()
        val n = (o % 60).toInt()
        if (i > 0) {
            msg.append(i).append("天").append(k).append("时").append(m).append("分").append(n).append("秒")
            return msg.toString()
        }
        return getTimeStr(k, m, n)
    }

    /**
     * Pads each part below 10 with one zero; larger values such as 100 hours print in full.
     */
    fun getTimeStr(hour: Int, minute: Int, second: Int): String {
        val msg = StringBuffer()
        if (hour < 10) msg.append("0")
        msg.append(hour).append(":")
        if (minute < 10) msg.append("0")
        msg.append(minute).append(":")
        if (second < 10) msg.append("0")
        msg.append(second)
        return msg.toString()
    }

    fun getTimeStr(hour: Int, minute: Int): String {
        val sb = StringBuffer()
        if (hour < 10) sb.append("0")
        sb.append(hour).append(":")
        if (minute < 10) sb.append("0")
        sb.append(minute)
        return sb.toString()
    }

    /**
     * Month is printed as given with no offset added, so 0-based Calendar months need 1 added
     * first; month 3 and day 7 become 03 and 07.
     */
    fun getDateStr(year: Int, month: Int, day: Int): String {
        val sb = StringBuffer()
        sb.append(year).append("-")
        if (month < 10) sb.append("0")
        sb.append(month).append("-")
        if (day < 10) sb.append("0")
        sb.append(day)
        return sb.toString()
    }
}
