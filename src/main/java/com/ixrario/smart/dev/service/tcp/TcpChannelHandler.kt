/*
 * Netty handler at the end of each client pipeline. It relays connect, disconnect and decoded
 * string frames to one ChannelStateChangeListener, and it closes the channel on any exception.
 */
package com.ixrario.smart.dev.service.tcp

import com.ixrario.smart.dev.utils.LogUtils

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

/**
 *  TCP 客户端事件处理类
 */
@ChannelHandler.Sharable
class TcpChannelHandler : SimpleChannelInboundHandler<String>() {

    /**
     * 建立连接时,通知监听器
     */
    @Throws(Exception::class)
    override fun channelActive(ctx: ChannelHandlerContext) {
        super.channelActive(ctx)
        channelStateChangeListener?.onChannelActive(ctx)
    }

    /**
     * 消息接收
     */
    @Throws(Exception::class)
    override fun channelRead0(channelHandlerContext: ChannelHandlerContext, s: String?) {
        channelStateChangeListener?.onChannelRead(channelHandlerContext, s)
    }

    /**
     * TcpClient sets this when the pipeline is built; while it is null, every event is dropped.
     */
    var channelStateChangeListener: ChannelStateChangeListener? = null

    @Throws(Exception::class)
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        super.exceptionCaught(ctx, cause)
        LogUtils.error(cause.message)
        // Closing here leads Netty to call channelInactive, so the listener learns of the failure
        // as a disconnect.
        ctx.close()
    }

    /**
     * 与服务器的连接断开
     */
    @Throws(Exception::class)
    override fun channelInactive(ctx: ChannelHandlerContext) {
        super.channelInactive(ctx)
        channelStateChangeListener?.onChannelInactive(ctx)
    }
}
