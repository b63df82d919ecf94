package com.ixrario.smart.dev.api.request

/**
 *  id (long) 必填  设备 id
 *  param                  参数名  //用户：name    家庭：homeName 房间：roomName
 *  text    (string)  长度限制 12 个字   参数值
 */

class UpdateParam(var id:Long,var param:String,var text:String) {
}
