/*
 * Routes clicks on rows of the parameter list in PanelSceneConfigActivity. Row menu tags switch a
 * parameter off or on, or ask to remove it, and a row click opens a value dialog or an enum menu
 * depending on the parameter type. Each dialog gets a listener that holds this object, the
 * parameter and its position, and writes back through activity.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ValueSetDialog
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.listener.RecyclerViewItemListener

class ParamItemListener(val activity: PanelSceneConfigActivity): RecyclerViewItemListener<ProCategoryParam> {
    override fun onItemMenuClick(tag: String, position: Int, value: ProCategoryParam) {
        when(tag){
            "close" -> {
                activity.paramList[position].valueSet = 0
                activity.sceneDevice.controlsMap.put(value.fn, ControlFv(value.name,0, "","关闭"))
            }
            "open" -> {
                activity.paramList[position].valueSet = 1
                activity.sceneDevice.controlsMap.put(value.fn, ControlFv(value.name,1, "","打开"))
            }
            "delete"-> {
                val dialog = ConfirmDialog(activity,"是否移除该参数？", ParamRemoveConfirmListener(this, value, position))
                dialog.show()
            }
        }
    }

    override fun onItemClick(position: Int, value: ProCategoryParam) {
        // Types other than value and enum, such as bool, do nothing on a row click.
        when(value.type){
            "value" -> {
                // The dialog starts at the row's current valueSet, bounded by minValue and
                // maxValue and moving in stepValue steps.
                val dialog = ValueSetDialog(activity,ValueSetDialog.ValueParam(value.name,value.minValue,value.maxValue,value.valueSet,value.stepValue),
                        ParamValueSetListener(this, value, position))
                dialog.show()
            }
            "enum" -> {
                if(value.enums != null) {
                    val dialog = MenuListDialog<ParamEnumItem>(activity).setMenuItems(value.enums!!, ParamEnumSetListener(this, value, position))
                    dialog.show()
                }else{
                    activity.toast("参数配置错误")
                }
            }
        }
    }
}
