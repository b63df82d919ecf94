/*
 * Lists the devices of a scene for editing and lets the user tick rows for a later bulk action.
 * Each bind fills the row with a type tag, name, room, delay text, a task summary built from the
 * non-empty `controlsMap` displays, and an icon loaded by Glide. Ticks are stored in `selectSet`
 * by each model's `index`, not by adapter position, and every bind sets the checkbox from that
 * set. Because of this, recycled rows show the right state. `selectAll` fills or empties the set
 * and then redraws the list.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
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
import com.ixrario.smart.dev.model.SceneDevice
import com.elvarel.frame.listener.RecyclerViewItemListener

class SceneDeviceEditAdapter(var context: Context, var data: ArrayList<SceneDevice>) : RecyclerView.Adapter<SceneDeviceEditAdapter.SlideViewHolder>() {
    /**
     * Holds `SceneDevice.index` values. The caller can read it to learn which devices are ticked.
     */
    var selectSet: HashSet<Int> = HashSet<Int>()

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectCheck = itemView.findViewById<CheckBox>(R.id.selectCheck)
        val deviceIcon = itemView.findViewById<ImageView>(R.id.deviceIcon)
        val deviceName = itemView.findViewById<TextView>(R.id.deviceName)
        val lampTag = itemView.findViewById<TextView>(R.id.lampTag)
        val deviceRoom = itemView.findViewById<TextView>(R.id.deviceRoom)
        val taskDelay = itemView.findViewById<TextView>(R.id.taskDelay)
        val taskDisplay = itemView.findViewById<TextView>(R.id.taskDisplay)
    }

    lateinit var recyclerViewItemListener: RecyclerViewItemListener<SceneDevice>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val viewHolder = SlideViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_scene_device_edit, viewGroup, false))
        return viewHolder
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        // Only type ids 9, 10 and 15 get a tag. Every other type sets an empty text so a recycled
        // row does not keep the previous row's tag.
        if (model.typeId == 9L) {
            slideViewHolder.lampTag.text = "DM"
        } else if (model.typeId == 10L) {
            slideViewHolder.lampTag.text = "CW"
        } else if (model.typeId == 15L) {
            slideViewHolder.lampTag.text = "RGB"
        } else {
            slideViewHolder.lampTag.text = ""
        }

        slideViewHolder.deviceName.text = model.deviceName
        slideViewHolder.deviceRoom.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        // The prefix is added only for a positive delay. For example, `delaySecond` 0 shows
        // `delayDisplay` alone.
        slideViewHolder.taskDelay.text = "${if (model.delaySecond > 0L) "延时" else ""}${model.delayDisplay}"
        if (!model.controlsMap.isEmpty()) {
            var buffer = StringBuffer()
            // Each non-empty display is written after a comma. For example, displays "A", "" and
            // "B" build ",A,B", which becomes "A,B" after the leading character is dropped.
            model.controlsMap.values.forEach { fv ->
                if (!TextUtils.isEmpty(fv.display)) {
                    buffer.append(",")
                    buffer.append(fv.display)
                }
            }
            // drop the leading separator, if any display was appended
            slideViewHolder.taskDisplay.text = "任务：${if (buffer.length > 0) buffer.substring(1) else ""}"
            // The colour is set in both branches because a recycled row may still carry the other
            // branch's colour.
            slideViewHolder.taskDisplay.setTextColor(Color.BLACK)
        } else {
            slideViewHolder.taskDisplay.text = "点击设置任务"
            slideViewHolder.taskDisplay.setTextColor(Color.parseColor("#FFD700"))
        }
        Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_device_lamp).into(slideViewHolder.deviceIcon)
        // Restores the tick from the set instead of from the view, because views are reused across
        // positions.
        slideViewHolder.selectCheck.isChecked = selectSet.contains(model.index)

        // A tap anywhere on the row flips the checkbox and the set together, which keeps the two
        // in step. The listener is replaced on each bind, so it always captures the model shown
        // now.
        slideViewHolder.itemView.setOnClickListener {
            if (slideViewHolder.selectCheck.isChecked) {
                slideViewHolder.selectCheck.isChecked = false
                selectSet.remove(model.index)
            } else {
                slideViewHolder.selectCheck.isChecked = true
                selectSet.add(model.index)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Ticking adds every current model's `index`, and unticking clears the set. The full redraw is
     * needed because bound checkboxes only read the set during a bind.
     */
    fun selectAll(check: Boolean) {
        if (check) {
            data.forEach { model ->
                selectSet.add(model.index)
            }
        } else {
            selectSet.clear()
        }
        notifyDataSetChanged()
    }
}
