package com.ixrario.source.mqtt

interface OnMqttMsgListener {
    /** A message arrived on topic; message is its payload read as UTF-8. */
    fun onSubMessage(topic: String, message: String)

    /** A published message was delivered; payload is its UTF-8 text ("" when no longer known). */
    fun onPubMessage(complete: Boolean, payload: String)
}
