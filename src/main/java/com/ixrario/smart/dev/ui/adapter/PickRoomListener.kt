/*
 * Callback that receives a chosen RoomEntity together with the RadioButton shown for it.
 */
package com.ixrario.smart.dev.ui.adapter

import android.widget.RadioButton

import com.ixrario.smart.db.entity.RoomEntity

interface PickRoomListener {
    fun selectedItem(room: RoomEntity, radio: RadioButton)

}
