package com.ixrario.smart.dev.utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService

/**
 * Sends the JSON commands of KeepService (1001 register, 1005 heartbeat, 2001/2004 control,
 * 3002/3006 scenes, 1003 config, udp_normal) to the host, one UDP datagram each.
 */
object SendDataUtils {

    /**
     * The host's UDP command port. It is the data port of the protocol on both sides: the host
     * answers to 11252 on the phone (where KeepService listens) whatever port the command came
     * from, since each command goes out from a fresh socket. 9999 only carries the plain-text
     * discovery exchange (AMXBOX_IP_FOUND / SM_ID / LOCATION), answered to the sender's port.
     */
    const val HOST_PORT = 11252

    /**
     * Sends json as UTF-8 to ip:HOST_PORT on the given executor. Errors are only logged; an empty
     * ip (no host found, or just dropped) sends nothing.
     */
    fun sendData(executor: ExecutorService, ip: String, json: String) {
        if (ip.isEmpty()) {
            LogUtils.error("UDP", "no host ip, not sent: $json")
            return
        }
        executor.execute {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket()
                val data = json.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), HOST_PORT))
            } catch (e: Exception) {
                LogUtils.error(e)
            } finally {
                socket?.close()
            }
        }
    }
}
