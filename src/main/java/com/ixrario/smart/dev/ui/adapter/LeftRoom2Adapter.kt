/*
 * Fills radio-button rows with room names and reports the room whose button becomes checked to a
 * PickRoomListener. With def set, binding position 0 also reports the first room, which gives a
 * default pick without any user input.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R

class LeftRoom2Adapter(
        var context: Context,
        var def:Boolean,
        var data: List<RoomEntity>
) : BaseAdapter() {

    lateinit var pickRoomListener: PickRoomListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val roomView: View = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_left_room, null)

        val model = data[position]

        roomView.findViewById<RadioButton>(R.id.roomName).text = model.name

        // This runs on every bind of position 0, not just once, so the default pick is reported
        // again whenever that row is redrawn.
        if (def && position == 0 && this::pickRoomListener.isInitialized) {
            pickRoomListener.selectedItem(model,
                    roomView.findViewById(R.id.roomName))
        }

        // Only a change to checked reports a room; unchecking is ignored.
        roomView.findViewById<RadioButton>(R.id.roomName).setOnCheckedChangeListener { buttonView, isChecked ->
            if (this::pickRoomListener.isInitialized && isChecked) {
                pickRoomListener.selectedItem(model, buttonView as RadioButton)
            }
        }

        return roomView
    }

    override fun getItem(position: Int): RoomEntity {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
