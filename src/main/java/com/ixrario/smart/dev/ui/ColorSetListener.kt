/*
 * Applies a picked colour to the scene config screen. It stores the colour in the activity's rgb
 * field, paints the colorSet swatch, and clears the brightness value so that colour and light are
 * not both set.
 */
package com.ixrario.smart.dev.ui

import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.ColorPickListener
import com.elvarel.frame.ui.widget.TextViewPlus

class ColorSetListener(private val listener: SceneConfigClickListener): ColorPickListener{
    override fun onColorPick(rgb: Int) {
        // Picks of opaque black (-0x1000000) and opaque white (-0x1) are ignored; white is the
        // swatch colour that LightValueListener paints when brightness is set.
        if (rgb != -0x1000000 && rgb != -0x1) {
            listener.activity.rgb = rgb
            val colorSet = listener.activity.findViewById<View>(R.id.colorSet)
            colorSet.setBackgroundColor(rgb)
            listener.activity.light = 0
            val lightValue = listener.activity.findViewById<TextViewPlus>(R.id.lightValue)
            lightValue.text = ""
        }
    }
}
