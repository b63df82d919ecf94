/*
 * Writes error messages to Logcat and appends events to a daily log file. error sends exceptions
 * to Log.e with their stack trace and passes other messages to logOut, which splits them into
 * chunks. saveLogInfo logs the event the same way, then writes a timestamped line while holding a
 * fair lock.
 */
package com.ixrario.smart.dev.utils

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

object LogUtils {

    /**
     * Because this is false, both error overloads return without output, but saveLogInfo still
     * writes its file.
     */
    private val loggable = false

    /**
     * Fair lock so that concurrent saveLogInfo calls write whole lines one at a time and use the
     * shared SimpleDateFormat instances in turn.
     */
    var lock: Lock = ReentrantLock(true)
    var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS -> ")
    var dateFt = SimpleDateFormat("yyyy-MM-dd")
    private const val LENGTH = 3000

    @JvmStatic
    fun error(msg: Any?) {
        error("--", msg)
    }

    @JvmStatic
    fun error(tag: String, msg: Any?) {
        if (loggable) {
            if (msg != null) {
                try {
                    if (msg is Exception) {
                        Log.e(tag, "Exception", msg)
                    } else {
                        val message = msg.toString()

                        logOut(tag, message)
                    }
                } catch (ex: Exception) {
                    Log.e(tag, "Exception", ex)
                }
            } else {
                Log.e(tag, "object null")
            }
        }
    }

    private fun logOut(TAG: String, message: String) {
        // Logcat truncates long entries, so messages over 3000 characters are split; for example,
        // 7000 characters print as 0–3000, 3000–6000, then 6000–7000.
        if (message.length > LENGTH) {
            var i = 0
            while (i < message.length) {
                //判断剩下的字符串是否有maxLength个字符,没有了则直接打印
                if (i + LENGTH < message.length) {
                    Log.e(TAG, message.substring(i, i + LENGTH))
                } else {
                    Log.e(TAG, message.substring(i, message.length))
                }
                i += LENGTH
            }
        } else {
            Log.e(TAG, message)
        }
    }

    fun saveLogInfo(`catch`: File, event: String) {
        error(event)
        lock.lock()
        try {
            // The date from dateFt names one file per day, and append mode keeps earlier lines
            // from the same day.
            val fileName = "KeepService" + dateFt.format(Date()) + ".log"
            val logFile = File(`catch`, fileName)
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
            FileWriter(logFile, true).use { fw ->
                fw.write(dateFormat.format(Date()))
                fw.write(event)
                fw.write("\n")
            }
        } catch (ex: Exception) {
            error(ex)
        } finally {
            lock.unlock()
        }
    }
}
