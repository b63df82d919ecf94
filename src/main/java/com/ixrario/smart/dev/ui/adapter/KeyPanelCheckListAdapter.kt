/*
 * Lists KeyPanelItem rows with a checkbox each and keeps the user's choices in selectSet, keyed by
 * item id. onBindViewHolder fills the name, address and layout text, room and sense icon. It then
 * restores the checkbox from selectSet and installs a row click handler that flips the checkbox
 * and the set together.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

class KeyPanelCheckListAdapter(var context: Context, var data: ArrayList<KeyPanelItem>) : RecyclerView.Adapter<KeyPanelCheckListAdapter.SlideViewHolder>() {

    lateinit var recyclerViewItemListener: RecyclerViewItemListener<KeyPanelItem>

    /**
     * Public, so other code can read or replace it. Replacing it changes no visible checkbox until
     * rows are bound again. Items sharing an id are checked and unchecked together, since the set
     * holds each id once.
     */
    var selectSet = HashSet<Long>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_key_panel_list_check, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.name.text = model.panelName
        slideViewHolder.type.text = "地址:${RgbUtils.colorToHex(model.addr)}  布局:${model.type}"
        // TextUtils.isEmpty treats null and "" alike, so either shows the fixed placeholder label.
        slideViewHolder.room.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        slideViewHolder.sense.visibility = if (model.supportSense) View.VISIBLE else View.GONE
        // Rows are reused, so the checkbox is reset from selectSet on each bind; otherwise a
        // recycled row would show another item's state.
        slideViewHolder.select.isChecked = selectSet.contains(model.id)
        slideViewHolder.itemView.setOnClickListener {
            // Tapping an unchecked row with id 7 checks the box and adds 7. Tapping it again
            // unchecks it and removes 7, leaving the set as it was.
            if (slideViewHolder.select.isChecked) {
                slideViewHolder.select.isChecked = false
                selectSet.remove(model.id)
            } else {
                slideViewHolder.select.isChecked = true
                selectSet.add(model.id)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.panelName)
        val type: TextView = itemView.findViewById(R.id.panelType)
        val room: TextView = itemView.findViewById(R.id.roomName)
        val sense: ImageView = itemView.findViewById(R.id.senseSupport)
        val select: CheckBox = itemView.findViewById(R.id.selectCheck)

    }

}
