/*
 * Generic holder pairing a qid and type string with a typed payload.
 */
package com.ixrario.smart.dev.model

class UdpDownDTO<T>(var qid: String, var type: String, var payload: T) {
}
