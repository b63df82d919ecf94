package com.ixrario.source.mqtt

import android.content.Context
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.CopyOnWriteArrayList

/**
 * IMqtt over Paho's MqttAsyncClient, with in-memory persistence and a clean session (subscriptions
 * are made again after each connect). There is no automatic reconnect: a lost connection is
 * reported as LOST and the owner decides whether to connect again.
 *
 * Listeners are called on Paho's threads. A listener must not wait there for another MQTT
 * operation to complete.
 */
class MqttHelper(@Suppress("UNUSED_PARAMETER") context: Context, private val options: MqttOptions) : IMqtt {
    private val msgListeners = CopyOnWriteArrayList<OnMqttMsgListener>()
    private val statusListeners = CopyOnWriteArrayList<OnMqttStatusChangeListener>()
    private var client: MqttAsyncClient? = null

    /** Set by disConnect(); a connect that completes afterwards is closed and not reported. */
    @Volatile
    private var closed = false

    private val callback = object : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            if (!closed) notifyStatus(MqttStatus.LOST, cause)
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            val text = String(message.payload, Charsets.UTF_8)
            // An exception thrown back to Paho would drop the connection, so each listener's
            // exception is only logged.
            for (listener in msgListeners) {
                try {
                    listener.onSubMessage(topic, text)
                } catch (e: Exception) {
                    Log.e(TAG, "onSubMessage $topic", e)
                }
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            val payload = try {
                token?.message?.payload?.let { String(it, Charsets.UTF_8) } ?: ""
            } catch (e: MqttException) {
                ""
            }
            val complete = token?.isComplete ?: false
            for (listener in msgListeners) {
                try {
                    listener.onPubMessage(complete, payload)
                } catch (e: Exception) {
                    Log.e(TAG, "onPubMessage", e)
                }
            }
        }
    }

    override fun addOnMsgListener(listener: OnMqttMsgListener) {
        msgListeners.addIfAbsent(listener)
    }

    override fun addOnStatusChangeListener(listener: OnMqttStatusChangeListener) {
        statusListeners.addIfAbsent(listener)
    }

    @Synchronized
    override fun connect() {
        if (closed) return
        try {
            val mqttClient = client ?: MqttAsyncClient(options.host, options.clientId, MemoryPersistence()).also {
                it.setCallback(callback)
                client = it
            }
            val connectOptions = MqttConnectOptions().apply {
                isCleanSession = true
                isAutomaticReconnect = false
                // Shorter than the owner's 10 s retry tick, so one attempt ends before the next
                // one starts.
                connectionTimeout = CONNECT_TIMEOUT_S
                keepAliveInterval = KEEP_ALIVE_S
                if (options.userName.isNotEmpty()) userName = options.userName
                if (options.passWord.isNotEmpty()) password = options.passWord.toCharArray()
            }
            mqttClient.connect(connectOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    if (closed) {
                        closeInBackground(mqttClient)
                    } else {
                        notifyStatus(MqttStatus.SUCCESS, null)
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    if (!closed) notifyStatus(MqttStatus.FAILURE, exception)
                }
            })
        } catch (e: MqttException) {
            val code = e.reasonCode
            // Already connected or connecting: the earlier attempt reports its own outcome.
            if (code != MqttException.REASON_CODE_CLIENT_CONNECTED.toInt()
                && code != MqttException.REASON_CODE_CONNECT_IN_PROGRESS.toInt()
            ) {
                notifyStatus(MqttStatus.FAILURE, e)
            }
        } catch (e: IllegalArgumentException) {
            // A malformed host URI or client id.
            notifyStatus(MqttStatus.FAILURE, e)
        }
    }

    override fun subscribe(topic: String, qos: Int) {
        val mqttClient = client
        if (closed || mqttClient == null) {
            throw MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt())
        }
        mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.e(TAG, "subscribe $topic failed", exception)
            }
        })
    }

    override fun unsubscribe(topic: String) {
        val mqttClient = client ?: return
        try {
            if (mqttClient.isConnected) mqttClient.unsubscribe(topic)
        } catch (e: MqttException) {
            Log.e(TAG, "unsubscribe $topic", e)
        }
    }

    /**
     * Disconnects and closes the client on a background thread, so the caller (often the main
     * thread) does not wait for the broker. The helper cannot connect again afterwards.
     */
    @Synchronized
    override fun disConnect() {
        if (closed) return
        closed = true
        client?.let { closeInBackground(it) }
    }

    /**
     * Runs on its own thread: waiting for the disconnect on one of Paho's callback threads would
     * block the thread that completes it.
     */
    private fun closeInBackground(mqttClient: MqttAsyncClient) {
        Thread({ closeClient(mqttClient) }, "MqttHelper-close").apply {
            isDaemon = true
            start()
        }
    }

    private fun closeClient(mqttClient: MqttAsyncClient) {
        try {
            if (mqttClient.isConnected) {
                mqttClient.disconnect().waitForCompletion(DISCONNECT_WAIT_MS)
            }
        } catch (e: MqttException) {
            Log.e(TAG, "disconnect", e)
        }
        try {
            mqttClient.close()
        } catch (e: MqttException) {
            // Not yet disconnected (for example a connect still running): nothing more to do.
            Log.e(TAG, "close", e)
        }
    }

    private fun notifyStatus(status: MqttStatus, tr: Throwable?) {
        for (listener in statusListeners) {
            try {
                listener.onStatusChange(status, tr)
            } catch (e: Exception) {
                Log.e(TAG, "status listener", e)
            }
        }
    }

    companion object {
        private const val TAG = "MqttHelper"
        private const val CONNECT_TIMEOUT_S = 8
        private const val KEEP_ALIVE_S = 60
        private const val DISCONNECT_WAIT_MS = 3000L
    }
}
