package com.ixrario.smart.dev.api.request

/**
 * oldMobile (string) 必填  原手机号
 * newMobile(string)  必填  新手机号
 * captcha    (string)   验证码
 */
class UpdateMobile(var oldMobile:String,var newMobile:String,var captcha:String) {
}
