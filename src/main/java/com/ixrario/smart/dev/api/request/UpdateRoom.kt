package com.ixrario.smart.dev.api.request

/**
 *  “roomId”:”1”(long)     长整形  必填   房间 id
“roomPath” 短字符串 必填     修改后的路径
“id”:”111”       必填        修改的 ID  例如设备移动房间就是设备 id
 */

class UpdateRoom(var roomId:Long,var roomPath:String,var id:Long) {
}
