/*
 * Runs a TCP server on a background pool thread. Each accepted connection gets a pipeline that
 * splits incoming data on the space byte and decodes it as UTF-8 before a new TcpChannelHandler.
 * startServer hands off to bind, which blocks its thread until the server channel closes, and
 * shutdown stops both event-loop groups. Every connection reports to the same listener passed to
 * startServer.
 */
package com.ixrario.host.socket

import android.util.Log
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.DelimiterBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.util.CharsetUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TcpServer {
    /**
     * Frame delimiter, read when each connection's pipeline is built. Peers must end every message
     * with this byte, or the frame grows until the 200 * 1024 limit.
     */
    var space: Byte = 0 //解决粘包
        private set
    private val bossGroup: EventLoopGroup = NioEventLoopGroup()
    private val workerGroup: EventLoopGroup = NioEventLoopGroup()
    private val threadPool: ExecutorService = Executors.newCachedThreadPool()

    fun startServer(port: Int, channelStateChangeListener: ChannelStateChangeListener) {
        threadPool.execute(Runnable {
            try {
                bind(port, channelStateChangeListener)
            } catch (e: Exception) {
                Log.e("TCP", "bind error", e)
            }
        })
    }

    @Throws(Exception::class)
    fun bind(port: Int, channelStateChangeListener: ChannelStateChangeListener) {
        val server = ServerBootstrap()
        // The boss group accepts connections and the worker group serves their I/O. A backlog of
        // 128 caps pending accepts, and keep-alive applies to each accepted socket.
        server.group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel::class.java)
            .option(ChannelOption.SO_BACKLOG, 128)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                @Throws(Exception::class)
                override fun initChannel(sh: SocketChannel) {
                    val tcpHandler = TcpChannelHandler()
                    tcpHandler.setChannelStateChangeListener(channelStateChangeListener)
                    // There is no IdleStateHandler here, unlike the client. String writes are
                    // encoded as UTF-8 but get no delimiter added.
                    sh.pipeline()
                        .addLast(
                            DelimiterBasedFrameDecoder(
                                200 * 1024,
                                Unpooled.copiedBuffer(byteArrayOf(space))
                            )
                        )
                        .addLast(StringDecoder(CharsetUtil.UTF_8))
                        .addLast(StringEncoder(CharsetUtil.UTF_8))
                        .addLast(tcpHandler)
                }
            } as ChannelHandler)
        // sync() waits for the bind and rethrows a failure, such as a port already in use, which
        // startServer logs.
        val future = server.bind(port).sync()
        if (future.isSuccess) {
            Log.i("TCP", "bind port success")
        } else {
            Log.i("TCP", "bind port fail")
            future.cause().printStackTrace()
            shutdown()
        }
        // Blocks this pool thread until the server channel closes.
        future.channel().closeFuture().sync()
    }

    fun shutdown() {
        // shutdownGracefully returns at once. Once the groups terminate they take no new channels,
        // so this instance cannot bind again.
        bossGroup.shutdownGracefully()
        workerGroup.shutdownGracefully()
    }
}
