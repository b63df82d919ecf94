/*
 * Removes a parameter once the user confirms. It drops the control entry by fn, removes the row at
 * position from paramList and redraws; a false result changes nothing.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.elvarel.frame.listener.DialogConfirmListener

class ParamRemoveConfirmListener(private val listener: ParamItemListener, private val value: ProCategoryParam, private val position: Int):
        DialogConfirmListener{
    override fun onDialogConfirm(result: Boolean, ss: Any?) {
        if(result){
            listener.activity.sceneDevice.controlsMap.remove(value.fn)
            listener.activity.paramList.removeAt(position)
            listener.activity.paramConfigListAdapter.notifyDataSetChanged()
        }

    }
}
