/*
 * Shows one row per FloorDevice, with the floor's name and a non-scrolling grid of that floor's
 * devices. Each grid gets its own DeviceEntityGridAdapter. A tap on a grid cell passes that device
 * to the shared listener, if one has been assigned.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.FloorDevice
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.UnScrollGridView

class SelectDeviceAdapter(var context: Context, var data: ArrayList<FloorDevice>) : RecyclerView.Adapter<SelectDeviceAdapter.SlideViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val inflate = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_scene_device_add, viewGroup, false)
        return SlideViewHolder(inflate)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        val model = data[i]
        slideViewHolder.floor.text = model.name
        // A new grid adapter is built on every bind, so a recycled row always shows the devices of
        // the floor it is bound to.
        slideViewHolder.devices.adapter = DeviceEntityGridAdapter(context, model.devices)
        // The lambda's i shadows the row index. It is the cell's position within this floor's
        // devices, and that is the index passed to onItemClick.
        slideViewHolder.devices.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            if (::recyclerViewItemListener.isInitialized) {
                val device = model.devices[i]
                recyclerViewItemListener.onItemClick(i, device)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floor: TextView = itemView.findViewById(R.id.floor)
        val devices: UnScrollGridView = itemView.findViewById(R.id.deviceList)
    }

    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceEntity>
}
