/*
 * Records an angle choice from a value dialog. It stores the value as control 6 in the scene
 * device's controls map and shows the number in the angleMValue text view.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class AngleMValueListener(private val listener: SceneConfigClickListener): ValueSetListener{
    override fun onValueSet(set: Int) {
        listener.activity.sceneDevice.controlsMap.put(6, ControlFv("角度", set, set.toString(), "角度:$set"))
        val angleValue = listener.activity.findViewById<TextViewPlus>(R.id.angleMValue)
        angleValue.text = set.toString()
    }
}
