/*
 * Sends a discovery string by UDP to port 9999 (broadcast by default) and collects device replies
 * on a pooled background thread. The caller registers a listener through discoveryHost, which
 * empties the shared result sets before sending. Each reply is parsed for an SM_ID and a LOCATION
 * line, and replies are de-duplicated by LOCATION. When receiving stops, the listener gets the
 * accumulated list.
 */
package com.ixrario.smart.dev.utils

import android.text.TextUtils
import com.ixrario.host.ssdp.HostIpSn
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.charset.Charset
import java.util.concurrent.Executors

class UdpDiscoveryUtils {

    // The system property points discovery at another address (runs and tests use loopback).
    private val SERVER_IP = System.getProperty("discovery.address", "255.255.255.255")

    private val SERVER_PORT = 9999

    private val HOST_FOUND = "AMXBOX_IP_FOUND"  //广播的主机发现指令

    private var hostSet = ArrayList<HostIpSn>()
    /**
     * Holds the LOCATION values already accepted, so a second reply from the same address adds no
     * second host.
     */
    private val ipSet = HashSet<String>()
    private val CachedThreadPool = Executors.newCachedThreadPool()

    private lateinit var multiDiscoveryListener: MultiDiscoveryListener

    @Synchronized
    fun discoveryHost(multiDiscoveryListener: MultiDiscoveryListener) {
        this.multiDiscoveryListener = multiDiscoveryListener
        hostSet.clear()
        ipSet.clear()
        sendUdpMessage(HOST_FOUND)
    }

    private fun sendUdpMessage(message: String) {
        CachedThreadPool.execute {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket(null)
                socket.reuseAddress = true
                // A silence of 3000 ms makes receive throw, which is the normal way out of the
                // loop below.
                socket.soTimeout = 3000

                val addr = InetAddress.getByName(SERVER_IP)
                val data = message.toByteArray()
                val packet = DatagramPacket(data, data.size, addr, SERVER_PORT)
                socket.send(packet)
                // Reply bytes beyond 1024 are cut off.
                val buf = ByteArray(1024)
                val pack = DatagramPacket(buf, buf.size)
                while (true) {   //持续接收所有设备对广播的响应，直到超时
                    socket.receive(pack)
                    val recStr = String(pack.data, 0, pack.length)
                    checkReceive(recStr)
                }
            } catch (e: Exception) {
                LogUtils.error(e)
            } finally {
                if (socket != null && !socket.isClosed) {
                    socket.close()
                }
                // Runs after a timeout or any failure, so the listener is called even when the
                // list is empty.
                multiDiscoveryListener.discoveryComplete(hostSet)
            }
        }
    }

    /**
     * Shares the instance lock with discoveryHost, so parsing a reply does not interleave with
     * clearing the sets.
     */
    @Synchronized
    private fun checkReceive(c: String) {
        val inputStream: InputStream = ByteArrayInputStream(c.toByteArray(Charset.forName("utf8")))
        val inputStreamReader = InputStreamReader(inputStream, Charset.forName("utf8"))

        var sn = ""
        var ip = ""

        BufferedReader(inputStreamReader).use {
            it.lineSequence().forEach { l ->
                val line = l.trim()
                when {
                    line.startsWith("SM_ID:") -> {
                        // 6 is the length of "SM_ID:", so "SM_ID:A1" yields "A1"; a repeated key
                        // overwrites the earlier value.
                        sn = line.substring(6)
                    }
                    line.startsWith("LOCATION:") -> {
                        ip = line.substring(9)
                    }
                }
            }
        }

        // A reply missing either field is dropped, and a known address is skipped even if its
        // SM_ID differs.
        if (!TextUtils.isEmpty(sn)
            && !TextUtils.isEmpty(ip)
            && !ipSet.contains(ip)
        ) {
            ipSet.add(ip)
            hostSet.add(HostIpSn(sn, ip))
        }
    }

    interface MultiDiscoveryListener {

        /**
         * Called on the pool thread, not the thread that started discovery.
         */
        fun discoveryComplete(hosts: MutableList<HostIpSn>)
    }
}
