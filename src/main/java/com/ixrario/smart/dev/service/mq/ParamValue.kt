/*
 * Plain mutable holder of four integers: st, si, fn and fv.
 */
package com.ixrario.smart.dev.service.mq

class ParamValue(var st: Int, var si: Int, var fn: Int, var fv: Int)
