/*
 * Records an angle choice as control 2 in the scene device's controls map and shows it in
 * angleValue. PercentValueListener writes the same key 2, so whichever is set later replaces the
 * other.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class AngleValueListener(private val listener: SceneConfigClickListener): ValueSetListener{
    override fun onValueSet(set: Int) {
        listener.activity.sceneDevice.controlsMap.put(2, ControlFv("角度", set, set.toString(), "角度:$set"))
        val angleValue = listener.activity.findViewById<TextViewPlus>(R.id.angleValue)
        angleValue.text = set.toString()
    }
}
