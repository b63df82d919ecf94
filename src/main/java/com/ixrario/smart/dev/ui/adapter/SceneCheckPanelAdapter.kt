/*
 * Shows panel key scenes as checkable rows, with selection kept in the caller's selectSet keyed by
 * panelKeyId. The adapter changes that same set, so the caller reads the result directly. Binding
 * sets the checkbox from the set. A row tap toggles both checkbox and set, then passes "add" or
 * "remove", with the position and item, to listItemListener when it has been assigned. Unlike the
 * host rows, these show no icon.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.PanelKeyScene
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.ListItemListener

class SceneCheckPanelAdapter(var context: Context,
                             var selectSet: HashSet<Long>,
                             var data: ArrayList<PanelKeyScene>)
    : RecyclerView.Adapter<SceneCheckPanelAdapter.SlideViewHolder>() {
    /**
     * This listener is optional. Without it, taps still update selectSet and only the notification
     * is skipped.
     */
    lateinit var listItemListener: ListItemListener<PanelKeyScene>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_scene_check_panel, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val model = data[position]
        holder.deviceName.text = model.panelName
        // The view held in roomPath shows the key's name here, not a room.
        holder.roomPath.text = model.keyName
        // The text is formed as "<addr>-<keyChannel>", with each part passed through
        // RgbUtils.colorToHex.
        holder.config.text = RgbUtils.colorToHex(model.addr) +
                "-" + RgbUtils.colorToHex(model.keyChannel)
        // The check state is set from the set on each bind, so recycled holders don't show a stale
        // check.
        holder.selectCheck.isChecked = selectSet.contains(model.panelKeyId)
        holder.itemView.setOnClickListener {
            // The checkbox state and set membership change in step, so after the tap they still
            // agree.
            if (holder.selectCheck.isChecked) {
                holder.selectCheck.isChecked = false
                selectSet.remove(model.panelKeyId)
            } else {
                holder.selectCheck.isChecked = true
                selectSet.add(model.panelKeyId)
            }
            if (this::listItemListener.isInitialized) {
                listItemListener.apply {
                    // The action reflects the state after toggling. For example, an unchecked row
                    // that is tapped reports "add".
                    onItemMenuClick(if (holder.selectCheck.isChecked) "add" else "remove"
                            , position, model)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectCheck: CheckBox = itemView.findViewById(R.id.selectCheck)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val roomPath: TextView = itemView.findViewById(R.id.deviceRoom)
        val config: TextView = itemView.findViewById(R.id.sceneConfig)
    }

}
