/*
 * Mutable holder for one automation: ids, name, room path, icon, star flag, a logic code, and
 * lists of conditions, scenes and devices, all starting zero, empty or false.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.model.AutoCondition
import com.ixrario.smart.dev.model.EffectTime
import com.ixrario.smart.dev.model.SceneBean
import com.ixrario.smart.dev.model.SceneDevice

class AutoInfo {
    var autoId = 0L
    var autoName = ""
    var homeId = 0L
    var roomId = 0L
    var roomPath = ""
    var autoIcon = ""
    var star = false
    var logic = 0
    /**
     * Has no default, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var effectTime: EffectTime
    var conditionData: ArrayList<AutoCondition> = ArrayList()
    var sceneSet: HashSet<Long> = HashSet()
    var sceneData: ArrayList<SceneBean> = ArrayList()
    var deviceData: ArrayList<SceneDevice> = ArrayList()
}
