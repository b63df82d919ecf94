package com.ixrario.source.mqtt

fun interface OnMqttStatusChangeListener {
    /** tr is the cause for FAILURE and LOST (may be null), null for SUCCESS. */
    fun onStatusChange(action: MqttStatus, tr: Throwable?)
}
