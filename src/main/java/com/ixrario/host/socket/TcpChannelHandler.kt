/*
 * Relays a channel's lifecycle and inbound messages to an optional ChannelStateChangeListener,
 * which is set before the channel is active. Both TcpClient and TcpServer add one per channel at
 * the end of a pipeline that has already split frames and decoded them to String. On an exception
 * it logs and closes the channel, which in turn reports inactivity to the listener.
 */
package com.ixrario.host.socket

import android.util.Log
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

/**
 * Sharable allows one instance in several pipelines, though the client and server each build a new
 * one per channel.
 */
@ChannelHandler.Sharable
class TcpChannelHandler : SimpleChannelInboundHandler<String>() {

    private var channelStateChangeListener: ChannelStateChangeListener? = null

    fun setChannelStateChangeListener(channelStateChangeListener: ChannelStateChangeListener?) {
        this.channelStateChangeListener = channelStateChangeListener
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        super.channelActive(ctx)
        channelStateChangeListener?.onChannelActive(ctx)
    }

    override fun channelRead0(channelHandlerContext: ChannelHandlerContext, message: String?) {
        channelStateChangeListener?.onChannelRead(channelHandlerContext, message)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // super passes the exception on down the pipeline. The close below then leads to
        // channelInactive and to onChannelInactive.
        super.exceptionCaught(ctx, cause)
        Log.e("TCP", "exceptionCaught", cause)
        ctx.close()
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        super.channelInactive(ctx)
        channelStateChangeListener?.onChannelInactive(ctx)
    }
}
