/*
 * Pairs a record id and a device SN with a portConfig string.
 */
package com.ixrario.smart.dev.api.request

class HomePortConfig(var id: Long, var deviceSn: String, var portConfig: String)
