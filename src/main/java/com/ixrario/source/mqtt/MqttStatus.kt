package com.ixrario.source.mqtt

enum class MqttStatus {
    /** Connected. */
    SUCCESS,

    /** A connect attempt failed. */
    FAILURE,

    /** An established connection was lost. */
    LOST
}
