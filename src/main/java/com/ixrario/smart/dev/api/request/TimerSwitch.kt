package com.ixrario.smart.dev.api.request

/**
 *      "timerId":"0",
"open"              false  开   true 关   是否启动定时器布尔型        注意：true 为 关   false 为开
"effect"    int             是否启动一次性' 0 否 1 启用一次定时器'
 */
class TimerSwitch(var timerId:Long,var open:Boolean,var effect:Int) {
}
