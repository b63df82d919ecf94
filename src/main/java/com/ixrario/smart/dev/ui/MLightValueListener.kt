/*
 * Stores a brightness value in the same activity light field that LightValueListener writes and
 * shows it in mLightValue, without touching the colour swatch.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class MLightValueListener(private val listener: SceneConfigClickListener): ValueSetListener{

    override fun onValueSet(set: Int) {
        listener.activity.light = set
        val lightValue = listener.activity.findViewById<TextViewPlus>(R.id.mLightValue)
        lightValue.text = set.toString()
    }
}
