/*
 * Shows a checkable list of scenes in which each row's checkbox mirrors whether that scene's id is
 * in selectSet. onCreateViewHolder inflates a row and SlideViewHolder looks up its views once,
 * then onBindViewHolder fills them from data. Tapping a row flips its checkbox and adds or removes
 * the id in that same selectSet object, so the caller that passed it in sees the selection change
 * in place. Each tap is then reported to an optional listener as "add" or "remove".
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
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.ListItemListener

/**
 * Rows are read from data by index and the adapter does not copy the list; selectSet is mutated
 * directly by row clicks.
 */
class SceneCheckVideoAdapter(
    var context: Context,
    var selectSet: HashSet<Long>,
    data: ArrayList<SmartSceneInfo>
) : RecyclerView.Adapter<SceneCheckVideoAdapter.SlideViewHolder>() {

    /**
     * Optional: every use is guarded by isInitialized, so rows still toggle when no listener has
     * been set.
     */
    lateinit var listItemListener: ListItemListener<SmartSceneInfo>
    var data: ArrayList<SmartSceneInfo>

    init {
        this.data = data
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_scene_check_host, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val model = data[position]
        holder.deviceName.text = model.sceneName
        holder.roomPath.text = if (TextUtils.isEmpty(model.roomPath)) "未分配" else model.roomPath
        holder.config.text = RgbUtils.colorToHex(model.addr) + "-" + RgbUtils.colorToHex(model.channel)
        Glide.with(context).load(model.sceneIcon).apply(GlideUtils.loadSceneOptions()).into(holder.deviceIcon)
        // Holders are recycled, so the checkbox is resynced from selectSet on every bind; without
        // this a reused row would keep the previous scene's check state.
        holder.selectCheck.isChecked = selectSet.contains(model.sceneId)
        holder.itemView.setOnClickListener {
            // The toggle reads the checkbox, which was just synced to selectSet, so the view and
            // the set stay in step.
            if (holder.selectCheck.isChecked) {
                holder.selectCheck.isChecked = false
                selectSet.remove(model.sceneId)
            } else {
                holder.selectCheck.isChecked = true
                selectSet.add(model.sceneId)
            }
            if (this::listItemListener.isInitialized) {
                // The position passed here is the one captured when this row was bound.
                listItemListener.onItemMenuClick(if (holder.selectCheck.isChecked) "add" else "remove", position, model)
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
