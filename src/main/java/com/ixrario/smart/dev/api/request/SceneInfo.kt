/*
 * Mutable scene record whose identifiers, flags, room path, name and icon start at zero, false or
 * empty, and whose timer and device lists start empty.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.TimerItem

class SceneInfo {
    var addr: Int = 0
    var channel: Int = 0
    var homeId: Long = 0L
    var roomId: Long = 0L
    var sceneId: Long = 0L
    var star: Boolean = false
    var type: Int = 0
    var roomPath: String = ""
    var sceneName: String = ""
    var sceneIcon: String = ""
    var timerData: ArrayList<TimerItem> = arrayListOf()
    var deviceData: ArrayList<SceneDevice> = arrayListOf()
}
