/*
 * Mutable request body filled by setting properties; ids default to 0L, ints to 0, nullable
 * strings to null.
 */
package com.ixrario.smart.dev.api.request

class AddHomeDevice {
    var homeId = 0L
    var typeId = 0L
    var roomId = 0L
    var productId: Long = 0L
    var deviceName: String? = null
    var imageIcon: String? = null
    var imageIcon2: String? = null
    var st = 0
    var si = 0
    var addr = 0
    var channel = 0
}
