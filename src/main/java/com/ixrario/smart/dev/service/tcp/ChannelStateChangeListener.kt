/*
 * Callbacks that TcpChannelHandler forwards on connect, on disconnect and for each decoded inbound
 * string frame.
 */
package com.ixrario.smart.dev.service.tcp

import io.netty.channel.ChannelHandlerContext

interface ChannelStateChangeListener {
    fun onChannelActive(ctx: ChannelHandlerContext?)
    fun onChannelInactive(ctx: ChannelHandlerContext?)
    fun onChannelRead(channelHandlerContext: ChannelHandlerContext?, s: String?)
}
