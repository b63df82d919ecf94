/*
 * Plain mutable holder of five integers: st, si, brand, address and channel.
 */
package com.ixrario.smart.dev.service.mq

class ZigeeValue(var st: Int, var si: Int, var brand: Int, var address: Int, var channel: Int)
