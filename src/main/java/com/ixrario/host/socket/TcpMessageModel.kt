/*
 * An outgoing message whose level sets its place in the client's priority queue, with smaller
 * levels sent first.
 */
package com.ixrario.host.socket

class TcpMessageModel(
    //优先级，值越小越先发送
    var level: Int,
    //消息内容
    var message: String
) : Comparable<TcpMessageModel> {

    override fun compareTo(o: TcpMessageModel): Int {
        return if (level > o.level) {
            1
        } else if (level < o.level) {
            -1
        } else {
            0
        }
    }
}
