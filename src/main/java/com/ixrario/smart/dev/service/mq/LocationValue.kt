/*
 * Plain mutable holder of four integers: st, brand, address and channel.
 */
package com.ixrario.smart.dev.service.mq

class LocationValue(var st: Int, var brand: Int, var address: Int, var channel: Int)
