/*
 * Handles a pick from the operation menu of the scene config screen. A pick whose fv is 99 clears
 * the chosen operation and reveals the parameter panel that matches the activity's typeOpera. Any
 * other pick records that operation as control 11 and hides every parameter panel. The two
 * branches keep the controls map and the visible panels in step.
 */
package com.ixrario.smart.dev.ui

import android.view.View
import android.widget.LinearLayout
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class OperaMenuListener(private val listener: SceneConfigClickListener): MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {

    override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
        if (item.fv == 99) {//显示该设备类型的参数设置
            val result = listener.activity.findViewById<TextViewPlus>(R.id.operaName)
            result.text = ""
            // Only key 11 is removed here, so any other entries already in the controls map are
            // kept.
            listener.activity.sceneDevice.controlsMap.remove(11)
            // A typeOpera not listed below shows no panel, and panels that are already visible are
            // not hidden in this branch.
            when (listener.activity.typeOpera) {
                "window" -> {
                    val setPercent = listener.activity.findViewById<LinearLayout>(R.id.setPercent)
                    setPercent.visibility = View.VISIBLE
                }
                "rgbw" -> {
                    val otherParam = listener.activity.findViewById<LinearLayout>(R.id.otherParam)
                    otherParam.visibility = View.VISIBLE
                }
                "swen" -> {
                    val otherParam = listener.activity.findViewById<LinearLayout>(R.id.swenOtherParam)
                    otherParam.visibility = View.VISIBLE
                }
                "light" -> {
                    val otherParam = listener.activity.findViewById<LinearLayout>(R.id.lightOtherParam)
                    otherParam.visibility = View.VISIBLE
                }
                "windowMagic"->{
                    val setPercent = listener.activity.findViewById<LinearLayout>(R.id.setPercent)
                    setPercent.visibility = View.VISIBLE
                    val setMAngle = listener.activity.findViewById<LinearLayout>(R.id.setMAngle)
                    setMAngle.visibility = View.VISIBLE
                }
            }
        } else {
            val result = listener.activity.findViewById<TextViewPlus>(R.id.operaName)
            result.text = item.value
            val setPercent = listener.activity.findViewById<LinearLayout>(R.id.setPercent)
            setPercent.visibility = View.GONE
            val otherParam = listener.activity.findViewById<LinearLayout>(R.id.otherParam)
            otherParam.visibility = View.GONE
            val swenParam = listener.activity.findViewById<LinearLayout>(R.id.swenOtherParam)
            swenParam.visibility = View.GONE
            val lightParam = listener.activity.findViewById<LinearLayout>(R.id.lightOtherParam)
            lightParam.visibility = View.GONE
            val setMAngle = listener.activity.findViewById<LinearLayout>(R.id.setMAngle)
            setMAngle.visibility = View.GONE
            // Clearing the whole map before the put drops any panel values, such as keys 2 and 6
            // written by the angle and percent listeners, so afterwards the map holds only key 11.
            listener.activity.sceneDevice.controlsMap.clear()
            listener.activity.sceneDevice.controlsMap.put(11, ControlFv("操作", item.fv, item.value, item.value))
        }
    }
}
