/*
 * Mutable request body; strings default to empty, homeId to 0L, role to 1.
 */
package com.ixrario.smart.dev.api.request

class AddMember {
    var homeId = 0L
    var mobile = ""
    var role = 1
    var tag = ""
    var roomJson = ""
    var authTime = ""
    var invalidTime = ""
}
