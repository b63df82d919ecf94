/*
 * Shows devices in a RecyclerView list with a checkbox on each row, and keeps the checked device
 * ids in selectSet for callers to read. Tapping a row toggles both its checkbox and its id in
 * selectSet without notifying the adapter. selectAll rewrites the set and then rebinds all rows,
 * so every checkbox matches it.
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

class DeviceItemCheckAdapter(var context: Context, var data: ArrayList<DeviceEntity>) : RecyclerView.Adapter<DeviceItemCheckAdapter.SlideViewHolder>(){

    /**
     * Holds the device ids of checked rows, in the order they were checked.
     */
    var selectSet=ArrayList<Long>()

    /**
     * Passing true adds each device's id at most once; passing false empties the set, including
     * any id not in data.
     */
    fun selectAll(check:Boolean){
        if (check){
            data.forEach {
                if (!selectSet.contains(it.deviceId)){
                    selectSet.add(it.deviceId)
                }
            }
        }else{
            selectSet.clear()
        }
        // A full rebind makes onBindViewHolder re-read selectSet for every visible checkbox.
        notifyDataSetChanged()
    }

    inner class SlideViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

        val selectCheck=itemView.findViewById<CheckBox>(R.id.selectCheck)
        val deviceIcon=itemView.findViewById<ImageView>(R.id.deviceIcon)
        val deviceName=itemView.findViewById<TextView>(R.id.deviceName)
        val roomPath=itemView.findViewById<TextView>(R.id.deviceRoom)
        val lampTag=itemView.findViewById<TextView>(R.id.lampTag)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        var view= LayoutInflater.from(viewGroup.context).inflate(R.layout.item_device_item_check,viewGroup,false)
        return SlideViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        var model=data[i]
        slideViewHolder.deviceName.text=model.name
        slideViewHolder.roomPath.text= if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        Glide.with(context).load(model.imageIcon).apply(GlideUtils.loadDeviceOffOptions()).into(slideViewHolder.deviceIcon)
        // The tag comes from st divided by 100 with integer division. For example, st 10345 gives
        // 103 and the tag CW. Any other quotient clears the text, so a recycled row keeps no stale
        // tag.
        when(model.st / 100){
            102 -> slideViewHolder.lampTag.text="DM"
            103 -> slideViewHolder.lampTag.text="CW"
            104 -> slideViewHolder.lampTag.text="RGBW"
            105 -> slideViewHolder.lampTag.text="RGB"
            106 -> slideViewHolder.lampTag.text="RGBCW"
            else -> slideViewHolder.lampTag.text=""
        }
        // This is set from selectSet on each bind, so recycled holders show the state of their
        // current device.
        slideViewHolder.selectCheck.isChecked=selectSet.contains(model.deviceId)
        slideViewHolder.itemView.setOnClickListener{
            if (slideViewHolder.selectCheck.isChecked){
                slideViewHolder.selectCheck.isChecked=false
                selectSet.remove(model.deviceId)
            }else{
                slideViewHolder.selectCheck.isChecked=true
                selectSet.add(model.deviceId)
            }
        }
    }

}
