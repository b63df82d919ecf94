/*
 * Lists devices in a RecyclerView for picking, showing the name, room, icon and a lamp tag on each
 * row. Each tap is forwarded with its position and DeviceEntity to recyclerViewItemListener, which
 * the caller assigns after construction. The adapter keeps no selection of its own.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

class DeviceItemPickAdapter(var context: Context,var data: ArrayList<DeviceEntity>) : RecyclerView.Adapter<DeviceItemPickAdapter.SlideViewHolder>(){

    /**
     * The owner sets this after construction; until then, taps on rows do nothing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceEntity>

    inner class SlideViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

        val deviceIcon=itemView.findViewById<ImageView>(R.id.deviceIcon)
        val deviceName=itemView.findViewById<TextView>(R.id.deviceName)
        val roomPath=itemView.findViewById<TextView>(R.id.deviceRoom)
        val lampTag=itemView.findViewById<TextView>(R.id.lampTag)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        var view= LayoutInflater.from(viewGroup.context).inflate(R.layout.item_device_item_pick,viewGroup,false)
        return SlideViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
       val model=data[position]
        slideViewHolder.deviceName.text=model.name
        // A blank room name falls back to a fixed placeholder label.
        slideViewHolder.roomPath.text= if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        Glide.with(context).load(model.imageIcon).apply(GlideUtils.loadDeviceOffOptions()).into(slideViewHolder.deviceIcon)
        // Integer division by 100 picks the tag; for example, st 10512 gives 105 and the tag RGB.
        // Other quotients clear the text, so recycled rows drop an old tag.
        when(model.st / 100){
            102 -> slideViewHolder.lampTag.text="DM"
            103 -> slideViewHolder.lampTag.text="CW"
            104 -> slideViewHolder.lampTag.text="RGBW"
            105 -> slideViewHolder.lampTag.text="RGB"
            106 -> slideViewHolder.lampTag.text="RGBCW"
            else -> slideViewHolder.lampTag.text=""
        }
        slideViewHolder.itemView.setOnClickListener {
            // This guards the lateinit property, because reading it before assignment would throw
            // UninitializedPropertyAccessException.
            if (::recyclerViewItemListener.isInitialized){
                recyclerViewItemListener.onItemClick(position,model)
            }
        }
    }

}
