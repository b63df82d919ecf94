/*
 * Records a percentage as control 2 in the scene device's controls map and shows it in
 * percentValue. AngleValueListener uses the same key, so the later choice replaces the earlier
 * one.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class PercentValueListener(private val listener: SceneConfigClickListener): ValueSetListener{
    override fun onValueSet(set: Int) {
        listener.activity.sceneDevice.controlsMap.put(2, ControlFv("比例", set, set.toString(), "比例:$set"))
        val percentValue = listener.activity.findViewById<TextViewPlus>(R.id.percentValue)
        percentValue.text = set.toString()
    }
}
