/*
 * Shows cached scenes in an edit grid where tapping a cell toggles whether it is selected.
 * Selected scene ids are kept in selectSet, which outlives individual views, and each bind
 * restores the selection checkbox from it. The tap handler updates the checkbox and the set
 * together, so they always agree, while the visibility checkbox is only displayed here.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.CacheSmartScene
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils

class SmartSceneGridEditAdapter(var context: Context, var data: List<CacheSmartScene>) : BaseAdapter() {

    /**
     * Keyed by sceneId rather than position, so a selection follows its scene if data is replaced
     * or reordered. Nothing in this class clears the set.
     */
    var selectSet = HashSet<Long>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_scene_video_edit, null)
        val model = data[position]
        itemView.findViewById<TextView>(R.id.sceneName).text = model.sceneName
        itemView.findViewById<TextView>(R.id.roomPath).text = if (!TextUtils.isEmpty(model.roomPath)) model.roomPath else "全屋"
        itemView.findViewById<TextView>(R.id.sceneConfig).text = "${RgbUtils.colorToHex(model.addr)}-${RgbUtils.colorToHex(model.channel)}"
        itemView.findViewById<CheckBox>(R.id.hideState).isChecked = model.state == 1
        // Needed because a recycled view still carries the previous item's check state.
        itemView.findViewById<CheckBox>(R.id.selectCheck).isChecked = selectSet.contains(model.sceneId)

        Glide.with(context).load(model.sceneIcon)
            .error(R.mipmap.ic_scene_sun).into(itemView.findViewById<ImageView>(R.id.sceneIcon))

        itemView.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener {
            when (it.id) {
                it.findViewById<RelativeLayout>(R.id.gridLayout).id -> {
                    // The checkbox is changed directly, so no notifyDataSetChanged is needed. For
                    // example, tapping an unselected cell checks its box and adds its sceneId to
                    // the set.
                    if (itemView.findViewById<CheckBox>(R.id.selectCheck).isChecked) {
                        itemView.findViewById<CheckBox>(R.id.selectCheck).isChecked = false
                        selectSet.remove(model.sceneId);
                    } else {
                        itemView.findViewById<CheckBox>(R.id.selectCheck).isChecked = true
                        selectSet.add(model.sceneId);
                    }
                }
            }
        }
        return itemView
    }

    override fun getItem(position: Int): CacheSmartScene {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
