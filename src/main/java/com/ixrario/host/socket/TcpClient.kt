/*
 * Connects to a TCP server on a cached thread pool and sends queued messages, lowest level first.
 * connectServer starts the single RequestThread once and then runs doConnect, which holds its pool
 * thread until the channel closes. Messages in both directions end with the space byte: the
 * pipeline splits incoming data on it and sendTcpMessage appends it. The volatile channel field is
 * the state shared by the connect thread, the sender thread and closeChannel.
 */
package com.ixrario.host.socket

import android.util.Log
import io.netty.bootstrap.Bootstrap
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
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class TcpClient {
    @Volatile
    private var channel: Channel? = null
    /**
     * Frame delimiter, read when each pipeline is built and on every send. With 0, a message text
     * must not contain a zero byte.
     */
    var space: Byte = 0 //解决粘包
        private set
    private val loopGroup: EventLoopGroup = NioEventLoopGroup()
    /**
     * Unbounded, and ordered by TcpMessageModel.compareTo. Messages with equal levels leave in no
     * set order.
     */
    private val requestQueue = PriorityBlockingQueue<TcpMessageModel>(11)
    private val threadPool: ExecutorService = Executors.newCachedThreadPool()
    private val requestThreadStarted = AtomicBoolean(false)

    //向服务器发起连接
    fun connectServer(host: String, port: Int, channelStateChangeListener: ChannelStateChangeListener) {
        // The flag makes later calls, such as a reconnect, reuse the one sender thread.
        if (requestThreadStarted.compareAndSet(false, true)) {
            threadPool.execute(RequestThread())
        }
        threadPool.execute(Runnable {
            try {
                doConnect(host, port, channelStateChangeListener)
            } catch (e: Exception) {
                Log.e("TCP", "connect error", e)
            }
        })
    }

    @Throws(Exception::class)
    private fun doConnect(host: String, port: Int, listener: ChannelStateChangeListener) {
        val bootstrap = Bootstrap()
        bootstrap.group(loopGroup).channel(NioSocketChannel::class.java)
            .option(ChannelOption.TCP_NODELAY, true)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    val tcpHandler = TcpChannelHandler()
                    tcpHandler.setChannelStateChangeListener(listener)
                    // Inbound bytes pass the delimiter decoder, which strips the delimiter and
                    // takes frames of up to 200 * 1024 bytes, and then UTF-8 decoding before
                    // tcpHandler. StringEncoder only acts on String writes, so the ByteBuf from
                    // sendTcpMessage passes it unchanged.
                    ch.pipeline()
                        .addLast(
                            DelimiterBasedFrameDecoder(
                                200 * 1024,
                                Unpooled.copiedBuffer(byteArrayOf(space))
                            )
                        )
                        .addLast(StringDecoder(CharsetUtil.UTF_8))
                        .addLast(StringEncoder(CharsetUtil.UTF_8))
                        .addLast(IdleStateHandler(10, 10, 5, TimeUnit.SECONDS))
                        .addLast(tcpHandler)
                }
            })
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
        Log.i("TCP", "$host : $port")
        // sync() waits for the connection and rethrows its failure, for example the 5000 ms
        // timeout, which connectServer logs.
        channel = bootstrap.connect(host, port).sync().channel()
        // Blocks this pool thread until the channel closes.
        channel!!.closeFuture().sync()
    }

    //将请求加入发送队列
    fun addRequestMessage(message: TcpMessageModel) {
        requestQueue.add(message)
    }

    //发送数据
    private fun sendTcpMessage(message: String) {
        // The buffer starts at the message's byte size and grows by one for the delimiter. For
        // "ab" it starts at 2 bytes and ends holding 'a', 'b', 0.
        val buffer = Unpooled.buffer(message.toByteArray().size)
        buffer.writeBytes(message.toByteArray())
        buffer.writeBytes(byteArrayOf(space))
        // With no channel the message, already taken from the queue, is not written.
        channel?.writeAndFlush(buffer)
    }

    //关闭channel
    fun closeChannel() {
        if (channel != null) {
            // Waits on close(). The field is cleared only if that wait is not interrupted.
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

    //请求队列线程
    inner class RequestThread : Runnable {
        override fun run() {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // take() is only called once a channel exists, so messages queued before
                    // connecting stay in the queue until then.
                    if (channel != null) {
                        // Blocks until a message is queued. An interrupt here ends the thread.
                        val bean = requestQueue.take()
                        sendTcpMessage(bean.message)
                    }
                } catch (e: InterruptedException) {
                    Log.e("TCP", "request send", e)
                    return
                }
            }
        }
    }
}
