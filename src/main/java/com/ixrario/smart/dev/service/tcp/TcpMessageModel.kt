/*
 * Queue entry of text plus a level; compareTo orders by level, so lower levels are sent first.
 */
package com.ixrario.smart.dev.service.tcp

/**
 * 队列数据类型
 */
class TcpMessageModel(var level: Int, var message: String) : Comparable<TcpMessageModel> {
    override fun compareTo(o: TcpMessageModel): Int {
        return if (level > o.level) 1 else if (level < o.level) -1 else 0
    }
}
