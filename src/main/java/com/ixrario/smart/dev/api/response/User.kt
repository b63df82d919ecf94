/*
 * Profile data in which header and intro may be null, while nickname and mobile default to empty.
 */
package com.ixrario.smart.dev.api.response

class User {
    var header: String? = null
    var intro: String? = null
    var nickname: String = ""
    var mobile: String = ""
}
