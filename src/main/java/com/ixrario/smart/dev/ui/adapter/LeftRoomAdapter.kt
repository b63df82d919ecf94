/*
 * Fills radio-button rows with room names and reports the room whose button becomes checked to a
 * PickRoomListener. It makes no default pick, so nothing is reported until a button is checked.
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

class LeftRoomAdapter(
    var context: Context,
    var data: List<RoomEntity>
) : BaseAdapter() {

    /**
     * Stays unset until a caller assigns it; the isInitialized check in the check listener means
     * an unset listener gives no callback.
     */
    lateinit var pickRoomListener: PickRoomListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val roomView: View = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_left_room, null)

        val model = data[position]

        roomView.findViewById<RadioButton>(R.id.roomName).text = model.name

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

    /**
     * The id is just the row position, so ids follow list order rather than the room itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
