/*
 * Holds a login result: a pass flag, true by default, and a token.
 */
package com.ixrario.smart.dev.api.response

class LoginResp {
    var pass: Boolean = true
    var token: String = ""
}
