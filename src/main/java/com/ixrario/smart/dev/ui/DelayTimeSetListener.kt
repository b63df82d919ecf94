/*
 * Stores a chosen delay on the scene device, both as seconds and as the dialog's display string,
 * and shows that string in the delayTime text view.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.elvarel.frame.ui.widget.TextViewPlus

class DelayTimeSetListener(private val listener: SceneConfigClickListener): DelaySetListener{
    override fun onDelaySet(second: Long, display: String) {
        listener.activity.sceneDevice.delaySecond = second
        listener.activity.sceneDevice.delayDisplay = display
        val delayText = listener.activity.findViewById<TextViewPlus>(R.id.delayTime)

        delayText.text = display
    }
}
