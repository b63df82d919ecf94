/*
 * Request body of four strings; init copies each constructor argument into its mutable property,
 * replacing the empty default at once.
 */
package com.ixrario.smart.dev.api.request

class AccountBean(mobile: String, password: String, captcha: String, osType: String) {

    var mobile: String = ""
    var password: String = ""
    var captcha: String = ""
    var osType: String = ""

    init {
        this.mobile = mobile
        this.password = password
        this.captcha = captcha
        this.osType = osType
    }
}
