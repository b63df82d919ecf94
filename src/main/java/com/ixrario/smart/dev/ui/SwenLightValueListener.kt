/*
 * Stores a brightness value in the shared activity light field and shows it in swenLightValue,
 * leaving the colour swatch and the controls map untouched.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class SwenLightValueListener(private val listener: SceneConfigClickListener): ValueSetListener{

    override fun onValueSet(set: Int) {
        listener.activity.light = set
        val lightValue = listener.activity.findViewById<TextViewPlus>(R.id.swenLightValue)
        lightValue.text = set.toString()
    }
}
