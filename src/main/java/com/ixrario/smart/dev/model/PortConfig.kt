/*
 * Holds four mutable integers: baud rate, check, length and stop values.
 */
package com.ixrario.smart.dev.model

class PortConfig(var baudRate: Int, var check: Int, var length: Int, var stop: Int)
