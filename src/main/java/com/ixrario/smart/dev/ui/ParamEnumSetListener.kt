/*
 * Applies an enum choice to the parameter row at position. It stores a control keyed by the
 * parameter's fn, saves the chosen label as enumSet and redraws the list.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.model.ControlFv
import com.elvarel.frame.ui.widget.MenuListDialog

class ParamEnumSetListener(private val listener: ParamItemListener, private val value: ProCategoryParam, private val position: Int): MenuListDialog.OnMenuItemClickedListener<ParamEnumItem>{
    override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
        // The display text joins the name and the label with no separator, so name A with label B
        // gives AB.
        listener.activity.sceneDevice.controlsMap[value.fn] = ControlFv(value.name,item.fv,item.value, "${value.name}${item.value}")
        listener.activity.paramList[position].enumSet = item.value
        listener.activity.paramConfigListAdapter.notifyDataSetChanged()
    }
}
