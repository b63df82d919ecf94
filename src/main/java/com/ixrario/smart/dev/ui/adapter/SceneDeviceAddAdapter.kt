/*
 * Shows one row per floor with the floor name and a non-scrolling grid of that floor's devices.
 * Every grid gets the same `selected` list and one shared listener, which adds or removes device
 * ids in that list, so the caller reads its own list afterwards to learn which devices were picked
 * on any floor.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.FloorDevice
import com.elvarel.frame.ui.widget.UnScrollGridView

class SceneDeviceAddAdapter(var context: Context, var selected: ArrayList<Long>, var data: ArrayList<FloorDevice>) : RecyclerView.Adapter<SceneDeviceAddAdapter.SlideViewHolder>() {

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floor = itemView.findViewById<TextView>(R.id.floor)
        val devices = itemView.findViewById<UnScrollGridView>(R.id.deviceList)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val viewHolder = SlideViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_scene_device_add, viewGroup, false))
        return viewHolder
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.floor.text = model.name
        // A fresh grid adapter is built on every bind, so a recycled row always gets the current
        // floor's devices, the shared selection list and the listener.
        var deviceGridAdapter = DeviceGridCheckAdapter(context, model.devices, selected, selectListener)
        slideViewHolder.devices.setAdapter(deviceGridAdapter)
    }

    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Edits the caller's list in place, so it is not copied. `add` appends without checking for
     * duplicates, and `remove` drops only the first entry equal to the id.
     */
    private var selectListener: SelectListener = object : SelectListener {
        override fun selectedItem(data: Long) {
            selected.add(data)
        }

        override fun unselectedItem(data: Long) {
            selected.remove(data)
        }
    }
}
