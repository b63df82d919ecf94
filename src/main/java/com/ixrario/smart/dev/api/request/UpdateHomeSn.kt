package com.ixrario.smart.dev.api.request

/**
 * "homeId":"0",     长整型  必填   家 ID
“oldSn”:”OLD_SN” string 必填   原设备SN
“newSn” :”NEW_SN”  string 必填   新设备SN
 */

class UpdateHomeSn(var homeId:Long,var oldSn:String,var newSn:String) {
}
