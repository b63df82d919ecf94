/*
 * Backs a checkable device list whose selection lives in a set of entity ids rather than in the
 * row views, so recycled rows show the right state. Each bind reads the checkbox state from
 * selectSet, and a row tap flips both the checkbox and the set together. selectAll and selectTag
 * change the set in bulk and then redraw every row with notifyDataSetChanged. The list, the set
 * and the checkboxes stay in step only through these paths.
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
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.LogUtils

class GatewayDeviceItemCheckAdapter(
    var context: Context,
    var data: ArrayList<DeviceEntity>
) : RecyclerView.Adapter<GatewayDeviceItemCheckAdapter.SlideViewHolder>() {

    /**
     * Ids of checked devices. Because it is keyed by id, entries in `data` with equal ids share
     * one checked state.
     */
    var selectSet: HashSet<Long> = HashSet()


    /**
     * true replaces the set with every id in `data`; false empties it. Either way all rows are
     * rebound.
     */
    fun selectAll(check: Boolean) {
        if (check) {
            selectSet.clear()
            for (entity in data) {
                selectSet.add(entity.getId())
            }
        } else {
            selectSet.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Only adds ids whose getConfigJson equals the tag exactly and never unchecks anything. An
     * empty or null tag leaves the set unchanged but still refreshes the list.
     */
    fun selectTag(tag: String) {
        LogUtils.error(tag)
        if (!TextUtils.isEmpty(tag)) {
            for (entity in data) {
                if (tag == entity.getConfigJson()) {
                    selectSet.add(entity.getId())
                }
            }
        }
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_device_item_check, viewGroup, false)
        return SlideViewHolder(view)
    }


    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.deviceName.text = model.getName()
        slideViewHolder.roomPath.text =
            if (TextUtils.isEmpty(model.getRoomName())) "未分配" else model.getRoomName()
        Glide.with(context).load(model.getImageIcon())
            .apply(GlideUtils.loadDeviceOffOptions())
            .into(slideViewHolder.deviceIcon)
        // Must be set on every bind, because a recycled view would otherwise keep the previous
        // row's check.
        slideViewHolder.selectCheck.isChecked = selectSet.contains(model.getId())
        // Updates the checkbox directly along with the set, so no notify call is needed for this
        // single row.
        slideViewHolder.itemView.setOnClickListener {
            if (slideViewHolder.selectCheck.isChecked) {
                slideViewHolder.selectCheck.isChecked = false
                selectSet.remove(model.getId())
            } else {
                slideViewHolder.selectCheck.isChecked = true
                selectSet.add(model.getId())
            }
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceIcon: ImageView
        val deviceName: TextView
        val roomPath: TextView
        val selectCheck: CheckBox

        init {
            selectCheck = itemView.findViewById(R.id.selectCheck)
            deviceIcon = itemView.findViewById(R.id.deviceIcon)
            deviceName = itemView.findViewById(R.id.deviceName)
            roomPath = itemView.findViewById(R.id.deviceRoom)
        }

    }


}
