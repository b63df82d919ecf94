/*
 * Holds a home's room list and device list together.
 */
package com.ixrario.smart.dev.api.response

class HomeProfile {
    /**
     * Both lists start empty, so a new instance never holds null.
     */
    var rooms: List<RoomBean> = ArrayList()
    var devices: List<HomeDeviceInfo> = ArrayList()
}
