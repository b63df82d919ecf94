/*
 * Runs a TCP server that splits each connection's incoming bytes into zero-terminated UTF-8 text
 * messages and passes them to a per-connection TcpChannelHandler sharing one
 * ChannelStateChangeListener. startServer moves the blocking bind onto its own thread. bind builds
 * the Netty bootstrap, waits for the port to bind and then blocks until the listening channel
 * closes, shutting both event loop groups down afterwards.
 */
package com.ixrario.smart.dev.service.tcp

import com.ixrario.smart.dev.utils.LogUtils
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.DelimiterBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.util.CharsetUtil
import io.netty.channel.ChannelInitializer

/**
 * tcp连接服务端
 */
class TcpServer {
    /**
     * Zero byte used as the frame delimiter, so every message must end with a 0 byte.
     */
    val space: Byte = 0

    /**
     * Returns at once; exceptions thrown by bind are only logged on the background thread.
     */
    fun startServer(port: Int, channelStateChangeListener: ChannelStateChangeListener) {
        Thread(Runnable {
            try {
                bind(port, channelStateChangeListener)
            }catch (e: Exception){
                LogUtils.error("Connect error:${e.message}")
            }

        }).start()
    }

    /**
     * Blocks the calling thread until the server channel closes; the boss group accepts
     * connections and the worker group does their I/O.
     */
    fun bind(port: Int, channelStateChangeListener: ChannelStateChangeListener) {
        val bossGroup: EventLoopGroup = NioEventLoopGroup()
        val workerGroup: EventLoopGroup = NioEventLoopGroup()
        val b = ServerBootstrap()
        b.group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel::class.java)
            .option(ChannelOption.SO_BACKLOG, 128)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childHandler(object : ChannelInitializer<SocketChannel>() {

                // Runs once per accepted connection, so each connection gets a fresh handler while
                // all of them report to the same listener.
                override fun initChannel(sh: SocketChannel) {
                    val tcpChannelHandler = TcpChannelHandler()
                    tcpChannelHandler.channelStateChangeListener = channelStateChangeListener
                    sh.pipeline().apply {
                        val delimiter = Unpooled.copiedBuffer(byteArrayOf(space))
                        //设置解码器
                        addLast(DelimiterBasedFrameDecoder(1024 * 200, delimiter))
                            .addLast(StringDecoder(CharsetUtil.UTF_8))
                            .addLast(StringEncoder(CharsetUtil.UTF_8))
                            .addLast(tcpChannelHandler)
                    }
                }
            })
        //绑定端口
        try {
            // If binding fails, sync rethrows the cause, so control goes to the finally block.
            val f = b.bind(port).sync()
            if (f.isSuccess) {
                LogUtils.error("服务端启动成功")
            } else {
                LogUtils.error("服务端启动失败")
                f.cause().printStackTrace()
                bossGroup.shutdownGracefully()
                workerGroup.shutdownGracefully()
            }
            //等待服务监听端口关闭，这里会将线程阻塞
            f.channel().closeFuture().sync()
        } finally {
            // Releases the event loop threads whether the channel closed normally or an exception
            // escaped.
            bossGroup.shutdownGracefully()
            workerGroup.shutdownGracefully()
        }
    }
}
