/*
 * Carries a mobile number and a type as mutable strings.
 */
package com.ixrario.smart.dev.api.request

class CaptchaReq(mobile: String, type: String) {
    var mobile: String = mobile
    var type: String = type
}
