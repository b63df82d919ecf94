/*
 * Connects one device to an MQTT broker and keeps a single wildcard subscription. connectMqServer
 * builds the helper, attaches the caller's listeners and starts connecting. subTopic(topic) stores
 * or swaps the topic, and the no-argument subTopic applies a stored topic later. Connecting never
 * subscribes by itself, so the caller must call subTopic afterwards.
 */
package com.ixrario.smart.dev.service.mq

import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.source.mqtt.IMqtt
import com.ixrario.source.mqtt.MqttHelper
import com.ixrario.source.mqtt.MqttOptions
import com.ixrario.source.mqtt.OnMqttMsgListener
import com.ixrario.source.mqtt.OnMqttStatusChangeListener

import org.eclipse.paho.client.mqttv3.MqttException

class EmqClient {
    private var mqttHelper: IMqtt? = null
    private val host = "tcp://mqtt.example:1883"
    private val userName = "Android"
    private val passWord = "<MQTT_PASSWORD>"
    /**
     * Fallback id: a random value in [1,10) is multiplied by 10^7 and truncated, so 0.5 gives
     * 55000000; the result is always eight digits.
     */
    private var clientId = ((Math.random() * 9 + 1) * 10000000).toInt().toString()
    private var subTopic: String? = null
    var subscribe = false

    fun connectMqServer(
        context: Context,
        mqCallback: OnMqttMsgListener,
        mqActionListener: OnMqttStatusChangeListener
    ) {
        //android_id固定不变
        val androidID: String? = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        if (androidID != null) {
            clientId = "dev$androidID"
        }
        val options = MqttOptions(
            host,
            userName,
            passWord,
            clientId
        )
        mqttHelper = MqttHelper(context, options)
        mqttHelper?.addOnMsgListener(mqCallback)
        mqttHelper?.addOnStatusChangeListener(mqActionListener)
        mqttHelper?.connect()
    }

    fun subTopic() {
        if (mqttHelper != null && !subscribe && subTopic != null) {
            subTopic?.let { subTopic(it) }
        }
    }

    fun subTopic(topic: String) {
        if (mqttHelper == null) {
            // Without a helper the topic is only remembered; subscribe is cleared so that
            // subTopic() subscribes to it later.
            subscribe = false
            subTopic = topic
        } else {
            if (subscribe && topic == subTopic) {
                return
            }
            if (subscribe
                && !TextUtils.isEmpty(subTopic)
            ) {
                LogUtils.error("取消：$subTopic")
                // The old filter is removed first, so at most one topic filter is held at a time.
                mqttHelper!!.unsubscribe("$subTopic#")
                subscribe = false
            }
            subTopic = topic
            try {
                LogUtils.error("订阅：$topic")
                // The filter is the topic with '#' appended at QoS 1, so 'a/b/' becomes 'a/b/#'.
                // On failure subscribe stays false, and subTopic() can try again.
                mqttHelper!!.subscribe("$subTopic#", 1)
                subscribe = true
            } catch (e: MqttException) {
                LogUtils.error(e.message)
            }
        }
    }

    fun closeMq() {
        // Clearing the flag makes the next subTopic call subscribe again instead of returning
        // early.
        subscribe = false
        mqttHelper?.disConnect()
    }
}
