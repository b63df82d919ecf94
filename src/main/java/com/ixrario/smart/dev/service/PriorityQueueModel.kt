/*
 * Queue entry carrying a type and value, ordered by its level.
 */
package com.ixrario.smart.dev.service

// 队列实体
class PriorityQueueModel(
        var level: Int,
        var type: String,
        var value: String
) : Comparable<PriorityQueueModel> {

    /**
     * Lower levels sort first, so level 1 comes before level 3, and equal levels compare as 0.
     */
    override fun compareTo(o: PriorityQueueModel): Int {
        return if (this.level > o.level) 1
        else if (this.level < o.level) -1
        else 0
    }
}
