package com.ixrario.source.mqtt

/**
 * host is the broker URI, e.g. "tcp://mqtt.example:1883".
 */
class MqttOptions(val host: String, val userName: String, val passWord: String, val clientId: String)
