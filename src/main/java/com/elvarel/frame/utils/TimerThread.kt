package com.elvarel.frame.utils

import android.os.Handler

/**
 * Sends an empty message with the given what to handler at once and then every sleepMs
 * milliseconds, until paused. pauseThread() stops the ticks (and drops ticks not yet handled);
 * resumeThread() starts them again with an immediate tick. The thread is a daemon: a paused
 * thread just waits and never keeps the process alive.
 */
class TimerThread(private val handler: Handler, private val what: Int, private val sleepMs: Int) : Thread("TimerThread-$what") {
    private val lock = Object()
    @Volatile
    private var paused = false

    init {
        isDaemon = true
    }

    override fun run() {
        while (true) {
            try {
                // Sent under the lock, so no tick is sent after pauseThread() has returned.
                synchronized(lock) {
                    while (paused) {
                        lock.wait()
                    }
                    handler.sendEmptyMessage(what)
                }
                Thread.sleep(sleepMs.coerceAtLeast(1).toLong())
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    fun pauseThread() {
        synchronized(lock) {
            paused = true
            handler.removeMessages(what)
        }
    }

    fun resumeThread() {
        synchronized(lock) {
            paused = false
            lock.notifyAll()
        }
    }
}
