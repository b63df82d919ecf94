/*
 * Shows host scene items as checkable rows. The caller's selectSet of item ids holds the selection
 * state, and the adapter changes that same set instance, so the caller sees each change without a
 * callback. Each bind sets the checkbox from the set. A tap on the row flips both the checkbox and
 * the id's membership in the set, then reports "add" or "remove" to listItemListener if one has
 * been assigned.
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
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.ListItemListener

class SceneCheckHostAdapter(
    var context: Context,
    var selectSet: HashSet<Long>,
    var data: ArrayList<SceneItem>
) : RecyclerView.Adapter<SceneCheckHostAdapter.SlideViewHolder>() {
    /**
     * Setting this is optional. Taps still toggle the selection when it is never assigned, because
     * the isInitialized check guards the call.
     */
    lateinit var listItemListener: ListItemListener<SceneItem>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_scene_check_host, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val model = data[position]
        holder.deviceName.text = model.name
        // TextUtils.isEmpty also treats null as empty, so a missing room path shows the fixed
        // placeholder label instead.
        holder.roomPath.text = if (TextUtils.isEmpty(model.roomPath)) "未分配" else model.roomPath
        // Each value is passed through RgbUtils.colorToHex, and the two results are joined with a
        // hyphen, in the form "<addr>-<channel>".
        holder.config.text = RgbUtils.colorToHex(model.addr) + "-" + RgbUtils.colorToHex(model.channel)
        Glide.with(context).load(model.imageIcon)
                .apply(GlideUtils.loadDeviceOnOptions())
                .into(holder.deviceIcon)
        // The check state is rebuilt from the set on every bind, because a recycled holder would
        // otherwise keep the previous row's checkbox state.
        holder.selectCheck.isChecked = selectSet.contains(model.id)
        holder.itemView.setOnClickListener {
            // The checkbox and the set are updated together, so reading the checkbox here matches
            // set membership.
            if (holder.selectCheck.isChecked) {
                holder.selectCheck.isChecked = false
                selectSet.remove(model.id)
            } else {
                holder.selectCheck.isChecked = true
                selectSet.add(model.id)
            }
            if (this::listItemListener.isInitialized) {
                listItemListener.apply {
                    // The action is read after the toggle, so it names the new state: "add" when
                    // the row became checked, "remove" when it became unchecked.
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
        val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val roomPath: TextView = itemView.findViewById(R.id.deviceRoom)
        val config: TextView = itemView.findViewById(R.id.sceneConfig)
    }

}
