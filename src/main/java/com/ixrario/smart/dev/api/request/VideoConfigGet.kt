package com.ixrario.smart.dev.api.request

/**
 * st (int) ： 必填设备类型
 * addr(int)： 必填设备地址
 */
class VideoConfigGet  (var st:Int,var addr:Int){
}
