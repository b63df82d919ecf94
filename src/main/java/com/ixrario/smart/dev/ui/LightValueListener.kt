/*
 * Stores a brightness value in the activity's light field and shows it in lightValue. Any value
 * above zero also paints the colorSet swatch opaque white, the colour that ColorSetListener
 * ignores; zero leaves the swatch as it was.
 */
package com.ixrario.smart.dev.ui

import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class LightValueListener(private val listener: SceneConfigClickListener): ValueSetListener{
    override fun onValueSet(set: Int) {
        if(set>0){
            val colorSet = listener.activity.findViewById<View>(R.id.colorSet)
            colorSet.setBackgroundColor(-0x1)
        }
        listener.activity.light = set
        val lightValue = listener.activity.findViewById<TextViewPlus>(R.id.lightValue)
        lightValue.text = set.toString()
    }
}
