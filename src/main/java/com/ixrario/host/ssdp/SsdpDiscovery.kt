/*
 * Finds hosts by sending one SSDP M-SEARCH through SsdpSocket and reading replies on a pooled
 * thread. Each discovery call resets state, starts a 5-second timer and takes a Wi-Fi multicast
 * lock before the send-and-receive loop runs. The loop ends when the timer closes the socket or
 * receive fails, and both paths call completeDiscovery, which lets only the first caller release
 * the lock and notify listeners.
 */
package com.ixrario.host.ssdp

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.nio.charset.Charset
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val TAG = "SSDP"

/**
 * Ssdp发现设备
 */

class SsdpDiscovery {

    interface SingleDiscoveryListener {
        fun discoveryHost(ip: String?)
    }

    interface MultiDiscoveryListener {
        fun discoveryComplete(hosts: MutableList<HostIpSn>)
    }

    private lateinit var multiCastLock: WifiManager.MulticastLock
    private lateinit var singleDiscoveryListener: SingleDiscoveryListener
    private lateinit var multiDiscoveryListener: MultiDiscoveryListener
    /**
     * Set once a completion has been delivered; startCountDown resets it so each discovery
     * notifies at most once.
     */
    private var isNotify: Boolean = false
    private var sock: SsdpSocket? = null
    private var hostSet = ArrayList<HostIpSn>()//保存所有Host IP
    private var deviceIp: String? = null
    private lateinit var timer: Timer
    private val cachedThreadPool: ExecutorService =
        Executors.newCachedThreadPool()

    /**
     * 发送搜索消息--结果通过SingleDiscoveryListener回调
     * @param context Context
     * @param localIp 本机ip
     * @param deviceSn 服务端ID
     * @param singleDiscoveryListener 设备扫描监听
     */
    fun discoveryHostBySn(
        context: Context,
        localIp: String,
        deviceSn: String,
        singleDiscoveryListener: SingleDiscoveryListener
    ) {
        this.singleDiscoveryListener = singleDiscoveryListener
        startCountDown()
        acquireMultiLock(context)
        cachedThreadPool.execute {
            sendMSearchMessage(localIp, deviceSn)
        }
    }

    /**
     * 发送搜索消息--获取所有Host IP
     * @param context Context
     * @param localIp 本机ip
     * @param multiDiscoveryListener 设备扫描监听
     */
    fun discoveryHost(
        context: Context,
        localIp: String,
        multiDiscoveryListener: MultiDiscoveryListener
    ) {
        this.multiDiscoveryListener = multiDiscoveryListener
        startCountDown()
        acquireMultiLock(context)
        cachedThreadPool.execute {
            sendMSearchMessage(localIp, "")
        }
    }

    /**
     * 开始计时--5秒关闭Socket,扫描完成
     */
    private fun startCountDown() {
        // After 5000 ms the task closes the socket, so the blocked receive in sendMSearchMessage
        // throws and the loop ends.
        val times = 5000L
        isNotify = false
        hostSet = ArrayList()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                sock?.close()
                sock = null
                completeDiscovery()
            }
        }, Date(System.currentTimeMillis() + times))
    }

    /**
     * 发现完成--扫描成功或超时，扫描完成
     */
    private fun completeDiscovery() {
        // Both the timer task and the worker's finally block reach here; the synchronized
        // check-and-set makes the second caller return.
        synchronized(this) {
            if (isNotify) return
            isNotify = true
        }
        cachedThreadPool.execute {
            releaseMultiLock()
        }
        if (this::singleDiscoveryListener.isInitialized) singleDiscoveryListener.discoveryHost(deviceIp)
        if (this::multiDiscoveryListener.isInitialized) multiDiscoveryListener.discoveryComplete(hostSet)
    }

    /**
     * 发送MSearchMsg
     */

    private fun sendMSearchMessage(localIp: String, deviceSn: String) {
        try {
            val hostIPSet = HashSet<String>()
            sock = SsdpSocket()
            sock!!.send(SsdpConfig.getMessage())
            while (true) {
                // The timer may null sock between iterations; the elvis break then leaves the
                // loop.
                val packet: DatagramPacket = (sock ?: break).receive()
                // The string spans the whole 1024-byte buffer, so the trim predicate strips the
                // trailing zero padding along with whitespace, since those chars are at or below
                // space.
                val ssdpMesg = String(packet.data).trim { it <= ' ' }
                val hostIP = packet.address.hostAddress
                Log.i(TAG, "discovery ip $hostIP")
                Log.i(TAG, "data $ssdpMesg")
                // skip dumplicated ip
                if (hostIP != localIp && !hostIP.endsWith(".1") && !hostIPSet.contains(hostIP)) {
                    // Replies from localIp, from any address ending in .1, and repeat replies from
                    // an address already seen are skipped, so each host is considered at most
                    // once.
                    hostIPSet.add(hostIP)
                    val sn = getHostSn(ssdpMesg)
                    Log.i(TAG, "IP:$hostIP SN:$sn")
                    // A host whose reply has no SM_ID value is marked as seen but is not added to
                    // hostSet.
                    if (!TextUtils.isEmpty(sn)) hostSet.add(HostIpSn(getHostSn(ssdpMesg), hostIP))
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "IOException", e)
        } finally {
            // Cancelling and closing here also covers an IOException before the timeout; the guard
            // in completeDiscovery stops a second notify.
            timer.cancel()
            sock?.close()
            sock = null
            completeDiscovery()
        }
    }

    /**
     * 获取host序列号
     */
    private fun getHostSn(c: String): String {
        // Every line is checked for the SM_ID: prefix and the last match wins, so a line
        // "SM_ID:abc" yields "abc"; with no match the result stays empty.
        var sm_id = ""
        ByteArrayInputStream(c.toByteArray(Charset.forName("utf8")))
            .bufferedReader(Charset.forName("utf8"))
            .use {
                val lines = it.lineSequence()
                for (line in lines) {
                    if (line.trim().startsWith("SM_ID:")) {
                        sm_id = line.trim().substring(6)
                    }
                }
            }

        return sm_id
    }

    /**
     * 获取Lock
     */
    private fun acquireMultiLock(context: Context) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multiCastLock = wifiManager.createMulticastLock("multicastLock")
        multiCastLock.setReferenceCounted(true)
        multiCastLock.acquire()
    }

    /**
     * 释放Lock
     */
    private fun releaseMultiLock() {
        try {
            // Only a held lock is released, and any exception from the release is logged rather
            // than propagated.
            if (multiCastLock.isHeld) {
                multiCastLock.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "release", e)
        }
    }


}
