/*
 * Applies a number from the value dialog to the parameter row at position. It stores a control
 * keyed by fn, marks the row as set, saves the value and redraws the list.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ValueSetListener

class ParamValueSetListener(private val listener: ParamItemListener, private val value: ProCategoryParam, private val position: Int): ValueSetListener{
    override fun onValueSet(set: Int) {
        // The display joins the name and the number, so name T with 25 gives T25, and the value
        // string stays empty.
        listener.activity.sceneDevice.controlsMap[value.fn] = ControlFv(value.name, set, "", "${value.name}$set")
        listener.activity.paramList[position].set = true
        listener.activity.paramList[position].valueSet = set
        listener.activity.paramConfigListAdapter.notifyDataSetChanged()
    }
}
