package com.ixrario.smart.dev.api.request

/**
 *      "homeId":"0",
type:int    0 定时器      1 倒计时
 */

class TimerReq(var homeId:Long,var type:Int) {
}
