/*
 * Binds a list of DeviceEntity items into a grid of checkable cells, each showing the device's
 * name, room and icon. Each cell's check state is read from the caller's selected list of device
 * ids. A tap flips the checkbox and reports the id to selectListener. The adapter only reads
 * selected and never writes to it.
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
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R

class DeviceGridCheckAdapter(var context: Context,var data: List<DeviceEntity>,var selected:ArrayList<Long>,var selectListener: SelectListener) : BaseAdapter(){


    override fun getItem(position: Int): DeviceEntity {
        return data[position]
    }

    /**
     * Row ids are just positions, so they do not stay tied to a device when data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v=convertView
        // A recycled cell supplied by the grid is reused; otherwise a new one is inflated with no
        // parent.
        if (v==null){
            v= LayoutInflater.from(context).inflate(R.layout.item_device_grid_check,null)
        }
        var model=data[position]
        var textView=v!!.findViewById<TextView>(R.id.deviceName)
        textView.text=model.name
        var roomPath=v!!.findViewById<TextView>(R.id.roomPath)
        roomPath.text= if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        val check=v!!.findViewById<CheckBox>(R.id.selectCheck)
        // The check state is set from selected on every bind, so a recycled cell never keeps the
        // previous item's state.
        check.isChecked=selected.contains(model.deviceId)
        var deviceIcon=v!!.findViewById<ImageView>(R.id.deviceIcon)
        // If imageIcon fails to load, the lamp mipmap is shown instead.
        Glide.with(context).load(model.imageIcon)
            .error(R.mipmap.ic_device_lamp)
            .into(deviceIcon)
        // The listener is replaced on each bind, so it always reports the id of the item now in
        // this cell.
        v.setOnClickListener {
            val check1=v!!.findViewById<CheckBox>(R.id.selectCheck)
            if (check1.isChecked){
                val check2=v!!.findViewById<CheckBox>(R.id.selectCheck)
                check2.isChecked=false
                selectListener.unselectedItem(model.deviceId)
            }else{
                val check3=v!!.findViewById<CheckBox>(R.id.selectCheck)
                check3.isChecked=true
                selectListener.selectedItem(model.deviceId)
            }
        }
        return v
    }

}
