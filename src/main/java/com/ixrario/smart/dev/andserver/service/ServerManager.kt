package com.ixrario.smart.dev.andserver.service

import android.content.Context
import com.elvarel.frame.utils.CommonUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.util.concurrent.TimeUnit

/**
 * Runs the phone's local HTTP server (AndServer, port 8080) from which the host fetches
 * /api/profile, /api/scene and /api/panel after a 1003 command. AndServer calls the listener
 * on the main thread.
 */
class ServerManager(context: Context) {

    companion object {
        const val PORT = 8080
        private const val TIMEOUT_SECONDS = 10
    }

    private val context: Context = context.applicationContext
    private var andServerListener: AndServerListener? = null
    private var server: Server? = null

    fun setAndServerListener(listener: AndServerListener) {
        andServerListener = listener
    }

    /**
     * Builds the server with its listener; it does not start it. startServer builds it too if
     * this was not called.
     */
    fun register() {
        if (server != null) return
        server = AndServer.webServer(context)
            .port(PORT)
            .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .listener(object : Server.ServerListener {
                override fun onStarted() {
                    reportStarted()
                }

                override fun onStopped() {
                    andServerListener?.onServerStop()
                }

                override fun onException(e: Exception) {
                    LogUtils.error(e)
                    andServerListener?.onServerError(e.message ?: e.javaClass.simpleName)
                }
            })
            .build()
    }

    /**
     * A server that is already running is reported as started again, so the caller's state
     * is refreshed (AndServer itself stays silent then).
     */
    fun startServer() {
        register()
        val s = server ?: return
        if (s.isRunning) {
            reportStarted()
        } else {
            s.startup()
        }
    }

    /**
     * A server that is not running is reported as stopped at once.
     */
    fun stopServer() {
        val s = server
        if (s != null && s.isRunning) {
            s.shutdown()
        } else {
            andServerListener?.onServerStop()
        }
    }

    // AndServer's onStarted gives no address, so the device's LAN IPv4 (Wi-Fi first) is
    // looked up here.
    private fun reportStarted() {
        val ip = CommonUtils.getLocalIpAddress()
        if (ip != null) {
            andServerListener?.onServerStart(ip)
        } else {
            andServerListener?.onServerError("未获取到局域网IP")
        }
    }
}
