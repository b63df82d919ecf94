/*
 * Binds a list of SceneDevice rows to a RecyclerView and supports drag reordering through
 * ItemTouchListener callbacks. onBindViewHolder chooses the fallback icon and task text by device
 * type, and wires the delete, delay and row clicks to an optional listener. During a drag,
 * onItemSelect shrinks the row and onItemMove reorders the data list in place. onItemClear then
 * restores the row's scale, hands the reordered list to the listener and rebinds every row. The
 * data list is the same reference the caller passed in, so reorders are visible to the caller.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.elvarel.frame.listener.RecyclerViewItemListener

class PanelSceneDeviceAdapter(var context: Context, var data: ArrayList<SceneDevice>) :
    RecyclerView.Adapter<PanelSceneDeviceAdapter.SlideViewHolder>(), ItemTouchListener {
    /**
     * Optional: every use checks isInitialized first, so clicks and drag ends do nothing until a
     * caller assigns it.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<SceneDevice>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_panel_scene_device, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val device = data[position]
        slideViewHolder.deviceName.text = device.deviceName
        // "panel" rows and "host"/"scene" rows fill the same fields and differ only in their
        // fallback icon, while any other type is treated as a controllable device with a task
        // summary.
        when {
            ("panel" == device.type) -> {
                // Glide shows the given mipmap when loading imageIcon fails.
                Glide.with(context).load(device.imageIcon)
                    .error(R.mipmap.air_switch)
                    .into(slideViewHolder.deviceIcon)
                // The "延时" prefix appears only when delaySecond is positive, so zero or a negative
                // value shows delayDisplay alone.
                slideViewHolder.taskDelay.text =
                    (if (device.delaySecond <= 0) "" else "延时") + device.delayDisplay
                slideViewHolder.deviceRoom.text = device.roomName
                slideViewHolder.taskDisplay.text =
                    RgbUtils.colorToHex(device.productId.toInt()) + "-" + RgbUtils.colorToHex(device.typeId.toInt())
                slideViewHolder.taskDisplay.setTextColor(Color.BLACK)
            }
            ("host" == device.type || "scene" == device.type) -> {
                Glide.with(context).load(device.imageIcon)
                    .error(R.mipmap.ic_scene_sun)
                    .into(slideViewHolder.deviceIcon)
                slideViewHolder.taskDelay.text =
                    (if (device.delaySecond <= 0) "" else "延时") + device.delayDisplay
                slideViewHolder.deviceRoom.text = device.roomName
                slideViewHolder.taskDisplay.text =
                    RgbUtils.colorToHex(device.productId.toInt()) + "-" + RgbUtils.colorToHex(device.typeId.toInt())
                slideViewHolder.taskDisplay.setTextColor(Color.BLACK)
            }
            else -> {
                // TextUtils.isEmpty is true for both null and "", so either case shows "未分配".
                slideViewHolder.deviceRoom.text = if (TextUtils.isEmpty(device.roomName)) "未分配" else device.roomName
                slideViewHolder.taskDelay.text =
                    (if (device.delaySecond <= 0) "" else "延时") + device.delayDisplay
                if (!device.controlsMap.isEmpty()) {
                    // Example: controls whose display values are "On", "" and "50%" build
                    // ",On,50%", and substring(1) gives "On,50%". If every display is empty, the
                    // text stays "".
                    val tValue = StringBuffer()
                    for (value in device.controlsMap.values)
                        if (!TextUtils.isEmpty(value.display)) {
                            tValue.append(",").append(value.display)
                        }
                    // drop the leading separator
                    slideViewHolder.taskDisplay.text = if (tValue.length > 0) tValue.substring(1) else ""
                    slideViewHolder.taskDisplay.setTextColor(Color.BLACK)
                } else {
                    // A device with no controls shows a gold prompt instead of a summary.
                    slideViewHolder.taskDisplay.text = "点击设置任务"
                    slideViewHolder.taskDisplay.setTextColor(Color.parseColor("#FFD700"))
                }

                Glide.with(context).load(device.imageIcon)
                    .error(R.mipmap.ic_device_lamp)
                    .into(slideViewHolder.deviceIcon)
            }
        }
        // Each click lambda captures position and device at bind time, and the full rebind in
        // onItemClear refreshes them after a drag.
        slideViewHolder.listDelete.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, device)
            }
        }
        slideViewHolder.taskDelay.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delay", position, device)
            }
        }

        slideViewHolder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(position, device)
            }
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // Both indices must be below data.size, otherwise the move is ignored.
        if (fromPosition < data.size && targetPosition < data.size) {
            val device = data[fromPosition]
            // Remove-then-insert shifts the rows in between, so moving 0 to 2 in [A,B,C] gives
            // [B,C,A].
            data.removeAt(fromPosition)
            data.add(targetPosition, device)
            //刷新位置交换
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        // Shrinks the dragged row to 95% as a selection cue, and onItemClear resets it to full
        // size.
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1f
        holder?.itemView?.scaleY = 1f
        if (this::recyclerViewItemListener.isInitialized) {
            recyclerViewItemListener.onItemMove(data)
        }
        // Rebinding every row refreshes the positions captured by the click listeners, because
        // notifyItemMoved does not rebind.
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Swipe dismissal is ignored, so no row is removed here.
     */
    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {}

    /**
     * Looks up the row's views once per holder so that binding only sets values.
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceIcon = itemView.findViewById<ImageView>(R.id.deviceIcon)
        val deviceName = itemView.findViewById<TextView>(R.id.deviceName)
        val deviceRoom = itemView.findViewById<TextView>(R.id.deviceRoom)
        val taskDelay = itemView.findViewById<TextView>(R.id.taskDelay)
        val taskDisplay = itemView.findViewById<TextView>(R.id.taskDisplay)
        val listDelete = itemView.findViewById<RelativeLayout>(R.id.listDelete)
    }
}
