/*
 * Callback that receives a map from Int keys to ControlFv commands.
 */
package com.ixrario.smart.dev.ui.widget

import com.ixrario.smart.dev.model.ControlFv

import java.util.HashMap

interface DeviceTaskListener {
    fun onTaskSet(cmd:HashMap<Int, ControlFv>)
}
