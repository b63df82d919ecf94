/*
 * Lists the devices of a scene, showing each device's type tag, room, delay and a summary of its
 * control tasks, and lets the user reorder them by dragging through ItemTouchListener. During a
 * drag, onItemSelect shrinks the row and onItemMove reorders data and animates the move.
 * onItemClear then restores the row's scale, passes the reordered list to the listener and rebinds
 * every row. Taps on the delay button, the delete area and the row itself go to an optional
 * listener, either as the "delay" or "delete" menu action or as an item click.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.elvarel.frame.listener.RecyclerViewItemListener

class SceneDeviceAdapter(
    var context: Context,
    data: ArrayList<SceneDevice>
) : RecyclerView.Adapter<SceneDeviceAdapter.SlideViewHolder>(), ItemTouchListener {
    /**
     * Optional: each callback checks isInitialized first, so drags and taps work without a
     * listener.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<SceneDevice>
    var data: ArrayList<SceneDevice>

    init {
        this.data = data
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_scene_device, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val model = data[position]
        // Type ids 9, 10 and 15 get labels. Any other type must still clear the tag explicitly,
        // because a recycled holder could otherwise show the previous device's label.
        if (model.typeId == 9L) {
            holder.lampTag.text = "DM"
        } else if (model.typeId == 10L) {
            holder.lampTag.text = "CW"
        } else if (model.typeId == 15L) {
            holder.lampTag.text = "RGB"
        } else {
            holder.lampTag.text = ""
        }
        holder.deviceName.text = model.deviceName
        holder.deviceRoom.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        // The prefix is added only when delaySecond is positive; delayDisplay is appended either
        // way.
        holder.taskDelay.text = (if (model.delaySecond > 0) "延时" else "") + model.delayDisplay
        if (!model.controlsMap.isEmpty()) {
            // Every non-empty display is preceded by a comma, and the first character is dropped
            // below. For example, displays "A", "" and "B" build ",A,B", which becomes "A,B"; if
            // all displays are empty, only the prefix is shown.
            val sb = StringBuffer()
            for (controlInfo in model.controlsMap.values) {
                if (!TextUtils.isEmpty(controlInfo.display)) {
                    sb.append(",")
                    sb.append(controlInfo.display)
                }
            }
            holder.taskDisplay.text = "任务：" + if (sb.length > 0) sb.substring(1) else ""
            holder.taskDisplay.setTextColor(Color.BLACK)
        } else {
            // An empty controls map shows a prompt in a highlight color. The other branch resets
            // the color to black because holders are recycled.
            holder.taskDisplay.text = "点击设置任务"
            holder.taskDisplay.setTextColor(Color.parseColor("#FFD700"))
        }
        Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_device_lamp).into(holder.deviceIcon)
        // position is captured at bind time, so it goes stale after onItemMove until onItemClear
        // rebinds the rows.
        holder.taskDelay.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delay", position, model)
            }
        }
        holder.listDelete.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, model)
            }
        }
        holder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(position, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // Indices must be below data.size and distinct. For example, moving 0 to 2 in [a,b,c]
        // removes a to give [b,c], then inserts it at index 2 to give [b,c,a].
        if (fromPosition < data.size && targetPosition < data.size && fromPosition != targetPosition) {
            val device = data[fromPosition]
            data.removeAt(fromPosition)
            data.add(targetPosition, device)
            //更新UI
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1f
        holder?.itemView?.scaleY = 1f
        if (this::recyclerViewItemListener.isInitialized) {
            recyclerViewItemListener.onItemMove(data)
        }
        // Rebinds every row so that the click listeners capture the positions after the drag.
        notifyItemRangeChanged(0, getItemCount())
    }

    /**
     * Swipe dismissal does nothing here; rows are removed only through the "delete" action.
     */
    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val lampTag: TextView = itemView.findViewById(R.id.lampTag)
        val deviceRoom: TextView = itemView.findViewById(R.id.deviceRoom)
        val taskDelay: Button = itemView.findViewById(R.id.taskDelay)
        val taskDisplay: TextView = itemView.findViewById(R.id.taskDisplay)
        val listDelete: RelativeLayout = itemView.findViewById(R.id.listDelete)
    }
}
