/*
 * Hands out increasing ids from two atomic counters; recent* seeds a counter and getNext* returns
 * the seed plus one.
 */
package com.ixrario.smart.dev.common

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object IncreaseId {
    private var siCount = AtomicInteger(0)
    private var nodeCount = AtomicLong(0)
    fun recentSi(count: Int) {
        siCount.set(count)
    }

    /**
     * After recentSi(10), returns 11, then 12.
     */
    fun getNextSi(): Int {
        return siCount.incrementAndGet()
    }

    fun recentNode(count: Long) {
        nodeCount.set(count)
    }

    fun getNextNode(): Long {
        return nodeCount.incrementAndGet()
    }
}
