/*
 * Plain mutable holder of five integers: st, si, fn, fv and type.
 */
package com.ixrario.smart.dev.service.mq

class ParamStateBack(var st: Int, var si: Int, var fn: Int, var fv: Int, var type: Int)
