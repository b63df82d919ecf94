package com.ixrario.source.mqtt

import org.eclipse.paho.client.mqttv3.MqttException

/**
 * An MQTT connection: connect once, then subscribe and unsubscribe while connected.
 */
interface IMqtt {
    fun addOnMsgListener(listener: OnMqttMsgListener)

    fun addOnStatusChangeListener(listener: OnMqttStatusChangeListener)

    /** Starts connecting and returns at once; the outcome arrives at the status listeners. */
    fun connect()

    /** Throws MqttException when not connected or when the request cannot be sent. */
    @Throws(MqttException::class)
    fun subscribe(topic: String, qos: Int)

    fun unsubscribe(topic: String)

    fun disConnect()
}
