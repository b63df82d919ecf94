/*
 * Callback contract through which a channel handler reports connects, disconnects and decoded
 * string messages.
 */
package com.ixrario.host.socket

import io.netty.channel.ChannelHandlerContext

interface ChannelStateChangeListener {

    fun onChannelActive(ctx: ChannelHandlerContext?)

    fun onChannelInactive(ctx: ChannelHandlerContext?)

    fun onChannelRead(channelHandlerContext: ChannelHandlerContext?, message: String?)
}
