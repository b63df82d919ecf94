/*
 * The test checks over a loopback socket that messages queued on TcpClient before it connects
 * reach a TcpServer whole and in priority order. The message built with priority 0 is queued
 * second but must arrive first.
 */
package com.ixrario.smart.dev

import com.ixrario.smart.dev.service.tcp.ChannelStateChangeListener
import com.ixrario.smart.dev.service.tcp.TcpClient
import com.ixrario.smart.dev.service.tcp.TcpMessageModel
import com.ixrario.smart.dev.service.tcp.TcpServer
import io.netty.channel.ChannelHandlerContext
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TcpFramingTest {
    /**
     * The base listener does nothing, so each use overrides only the callback it watches.
     */
    private open class Listener : ChannelStateChangeListener {
        override fun onChannelActive(ctx: ChannelHandlerContext?) {}
        override fun onChannelInactive(ctx: ChannelHandlerContext?) {}
        override fun onChannelRead(channelHandlerContext: ChannelHandlerContext?, s: String?) {}
    }

    @Test
    fun clientFramesReachTheServerWholeAndInPriorityOrder() {
        // The port is taken from a socket that is closed at once, which leaves a free port for the
        // server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val received = LinkedBlockingQueue<String>()
        TcpServer().startServer(port, object : Listener() {
            override fun onChannelRead(channelHandlerContext: ChannelHandlerContext?, s: String?) {
                received.add(s!!)
            }
        })
        val pool = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        val client = TcpClient()
        val connected = LinkedBlockingQueue<Boolean>()
        // Nothing signals that the server is listening, so the pause gives it time to bind before
        // the client connects.
        Thread.sleep(500)
        client.addRequestMessage(TcpMessageModel(1, "{\"type\":\"1005\"}"))
        client.addRequestMessage(TcpMessageModel(0, "{\"type\":\"1001\",\"payload\":{\"sn\":\"主机\"}}"))
        client.connectServer(pool, "127.0.0.1", port, object : Listener() {
            override fun onChannelActive(ctx: ChannelHandlerContext?) { connected.add(true) }
        })
        // Sending starts only after the channel is active, so the request thread finds a live
        // connection.
        assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
        client.startRequestThread(pool)
        // The payload's Chinese text checks that multi-byte characters survive framing intact.
        assertEquals("{\"type\":\"1001\",\"payload\":{\"sn\":\"主机\"}}", received.poll(10, TimeUnit.SECONDS))
        assertEquals("{\"type\":\"1005\"}", received.poll(10, TimeUnit.SECONDS))
    }
}
