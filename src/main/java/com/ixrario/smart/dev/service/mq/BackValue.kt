/*
 * Plain mutable holder of a control string, a numeric code and a message.
 */
package com.ixrario.smart.dev.service.mq

class BackValue(var control: String, var code: Int, var message: String)
