package com.ixrario.host.ssdp

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket

/**
 * Ssdp接收UDP消息
 */
class SsdpSocket {

    /**
     * Binds port 1900 and joins the group, so it hears replies and any other traffic on
     * 239.255.255.250.
     */
    private val multiCastSocket: MulticastSocket = MulticastSocket(1900)
    private val iNetAddress: InetAddress = InetAddress.getByName(SsdpConfig.ADDRESS)

    init {
        // Only a group can be joined; a unicast ADDRESS (runs and tests) is sent to directly.
        if (iNetAddress.isMulticastAddress) multiCastSocket.joinGroup(iNetAddress)
    }

    fun send(data: String) {
        // 组建要发送的数据，该数据为字符串
        val msgBytes = data.toByteArray()
        // 通过指定数据、目标地址、端口号来组建数据包
        val packet = DatagramPacket(
            msgBytes,
            data.length,
            iNetAddress,
            SsdpConfig.PORT
        )
        // 发送数据
        multiCastSocket.send(packet)
    }

    /**
     * Blocks until a datagram arrives or close() is called. Data past 1024 bytes is lost.
     */
    fun receive(): DatagramPacket {
        // 将要接收的数据，需放在内存中，通过指定字节来指定接收的最多字节
        val recvbyte = ByteArray(1024)
        // 创建要接收的数据包
        val recvpacket = DatagramPacket(recvbyte, recvbyte.size)
        // 接收数据,需要得到数据包，以及其中的数据
        multiCastSocket.receive(recvpacket)

        return recvpacket
    }

    fun close() {
        multiCastSocket.close()
    }

}
