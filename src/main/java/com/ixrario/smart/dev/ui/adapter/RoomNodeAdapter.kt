/*
 * Shows a checkable list of rooms, ticking each row whose roomId is in the selected set. Tapping a
 * row flips its checkbox and reports the roomId to selectListener as selected or unselected. The
 * adapter never changes selected itself, so the tick shown after a rebind follows whatever the
 * listener did with that set.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.RoomBean
import kotlinx.android.synthetic.main.item_room_node.view.*

class RoomNodeAdapter(
    var context: Context, var data: List<RoomBean>,
    var selected: HashSet<Long>, var selectListener: SelectListener
) : BaseAdapter() {

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): RoomBean {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_room_node, null)
        val model = getItem(position)
        v.roomName.text = model.name

        // Set on every bind so that a recycled row does not keep the previous room's tick.
        v.selectCheck.isChecked = selected.contains(model.roomId)
        // The whole row is the click target, and the listener is replaced on each bind so it acts
        // on the current model.
        v.setOnClickListener {
            if (v.selectCheck.isChecked) {
                v.selectCheck.isChecked = false
                selectListener.unselectedItem(model.roomId)
            } else {
                v.selectCheck.isChecked = true
                selectListener.selectedItem(model.roomId)
            }
        }
        return v
    }
}
