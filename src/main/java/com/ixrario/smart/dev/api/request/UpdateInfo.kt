package com.ixrario.smart.dev.api.request

/**
 *  "param": "email", 必填    string      根据APP可更改的用户属性来定（         可更改参数：email icon
"text": "11", 必填    string    根据 param 更新的值
 */

class UpdateInfo(var param:String,var text:String) {
}
