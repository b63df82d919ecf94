/*
 * Netty TCP client whose frames in both directions end with the single byte held in space.
 * connectServer runs doConnect on a pool thread, which blocks until the connection closes.
 * Outgoing text goes into a priority queue, and RequestThread, started separately, drains that
 * queue while a channel exists. closeChannel closes and clears the channel, which ends the
 * blocking connect task and pauses sending.
 */
package com.ixrario.smart.dev.service.tcp

import com.ixrario.smart.dev.utils.LogUtils

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.DelimiterBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.handler.timeout.IdleStateHandler
import io.netty.util.CharsetUtil

import java.util.concurrent.ExecutorService
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * TCP 客户端
 */
class TcpClient {
    private val loopGroup: EventLoopGroup = NioEventLoopGroup()
    /**
     * The queue is unbounded; 11 is only its starting capacity. take() returns the lowest level
     * first, and the order among equal levels is not fixed.
     */
    private val requestQueue = PriorityBlockingQueue<TcpMessageModel>(11)
    @Volatile
    private var channel: Channel? = null
    /**
     * Frame delimiter byte; nothing in this class changes it from 0.
     */
    var space: Byte = 0
        private set

    /**
     * 连接服务端
     */
    fun connectServer(
        threadPool: ExecutorService,
        host: String,
        port: Int,
        channelStateChangeListener: ChannelStateChangeListener
    ) {
        val runnable: Runnable = object : Runnable {
            override fun run() {
                try {
                    doConnect(host, port, channelStateChangeListener)
                } catch (e: Exception) {
                    LogUtils.error("Connect error:" + e.message)
                }
            }
        }
        threadPool.execute(runnable)
    }

    @Throws(Exception::class)
    private fun doConnect(
        host: String,
        port: Int,
        channelStateChangeListener: ChannelStateChangeListener
    ) {
        val b = Bootstrap()
        b.group(loopGroup)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.TCP_NODELAY, true)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    val channelHandler = TcpChannelHandler()
                    channelHandler.channelStateChangeListener = channelStateChangeListener
                    val pipeline = ch.pipeline()
                    // Each pipeline gets its own delimiter buffer, which holds the current space
                    // byte.
                    val delimiter: ByteBuf =
                        Unpooled.copiedBuffer(
                            byteArrayOf(
                                space
                            )
                        )
                    // Splits inbound bytes at the delimiter and drops the delimiter. A frame over
                    // 204800 bytes raises an error, which TcpChannelHandler answers by closing the
                    // channel.
                    pipeline.addLast(DelimiterBasedFrameDecoder(200 * 1024, delimiter))
                    pipeline.addLast(
                        StringDecoder(
                            CharsetUtil.UTF_8
                        )
                    )
                    // Encodes only strings; the ByteBuf written by sendTcpMessage passes through
                    // unchanged.
                    pipeline.addLast(
                        StringEncoder(
                            CharsetUtil.UTF_8
                        )
                    )
                    // Fires idle events after 10 s without reads, 10 s without writes, or 5 s
                    // without either; TcpChannelHandler does not handle them.
                    pipeline.addLast(
                        IdleStateHandler(
                            10,
                            10,
                            5,
                            TimeUnit.SECONDS
                        )
                    )
                    pipeline.addLast(channelHandler)
                }
            })
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000) //超时设置
        LogUtils.error("$host:$port")
        // Blocks until connected or until the 5000 ms timeout; a timeout failure reaches the catch
        // in connectServer.
        val future = b.connect(host, port).sync()
        channel = future.channel()
        // Holds this pool thread until the channel closes, for example through closeChannel or an
        // exception.
        channel!!.closeFuture().sync()
    }

    /**
     * 关闭Channel
     */
    fun closeChannel() {
        if (channel != null) {
            // Disconnects, then closes. If the sync wait is interrupted, channel keeps its old
            // value.
            if (channel!!.isOpen || channel!!.isRegistered || channel!!.isActive) {
                channel!!.disconnect()
                try {
                    channel!!.close().sync()
                    channel = null
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            } else {
                channel = null
            }
        }
    }

    /**
     * 启动发送消息线程
     */
    fun startRequestThread(threadPool: ExecutorService) {
        threadPool.execute(RequestThread())
    }

    /**
     * 发送消息线程
     */
    inner class RequestThread : Runnable {
        override fun run() {
            // The outer loop keeps re-checking until a channel exists again; an interrupt is
            // logged and the loop carries on.
            while (true) {
                try {
                    while (channel != null) {
                        // Blocks until a message is queued.
                        val model = requestQueue.take()
                        if (channel == null) {
                            // A message taken after the channel was cleared is put back, so it is
                            // sent after the next connection.
                            requestQueue.add(model)
                            break
                        }
                        sendTcpMessage(model.message)
                    }
                } catch (e: InterruptedException) {
                    LogUtils.error("TCP SEND:" + e.message)
                }
            }
        }
    }

    /**
     * 添加要发送的消息
     */
    fun addRequestMessage(message: TcpMessageModel) {
        requestQueue.add(message)
    }

    private fun sendTcpMessage(message: String) {
        LogUtils.error(message)
        try {
            val bytes = message.toByteArray(Charsets.UTF_8)
            val buffer = Unpooled.buffer(bytes.size)
            buffer.writeBytes(bytes)
            // Appends the delimiter, so a two-byte text goes out as three bytes ending in the
            // space byte.
            buffer.writeBytes(byteArrayOf(space))
            // The write is asynchronous and its result is not checked, so a failed send is not
            // reported here.
            channel?.writeAndFlush(buffer)
        } catch (e: InterruptedException) {
            LogUtils.error(e.message)
        }
    }
}
