/*
 * Groups a home ID with the mobile numbers and captchas of both parties.
 */
package com.ixrario.smart.dev.api.request

/**
 * 转移家庭
 */
class HomeTransfer {
    var homeId: Long = 0L
    var transferMobile: String = ""
    var transferCaptcha: String = ""
    var ownerMobile: String = ""
    var ownerCaptcha: String = ""
}
