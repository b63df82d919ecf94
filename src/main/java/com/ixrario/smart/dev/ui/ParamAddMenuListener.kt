/*
 * Adds a category parameter to the scene's parameter list and refreshes the list. A bool parameter
 * also gets a default off entry with fv 0 in the controls map.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.ui.widget.MenuListDialog

class ParamAddMenuListener(private val listener: SceneConfigClickListener) :MenuListDialog.OnMenuItemClickedListener<ProCategoryParam> {

    override fun menuItemClicked(param: ProCategoryParam, pos: Int) {
        // Duplicates are found by fn in the controls map, not in paramList, so only parameters
        // that already have a control entry are refused.
        if (listener.activity.sceneDevice.controlsMap.containsKey(param.fn)) {
            listener.activity.toast("已添加改参数")
            return
        }
        if ("bool" == param.type) {
            listener.activity.sceneDevice.controlsMap[param.fn] = ControlFv("开关", 0, "", "关闭")
        }
        listener.activity.paramList.add(param)
        listener.activity.paramConfigListAdapter.notifyDataSetChanged()
    }
}
