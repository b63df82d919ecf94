/*
 * Binds a list of SecurityItem records into item_security_list rows, showing name, room, two
 * hex-formatted values and a Glide-loaded icon. The menu button, a row tap and a long press are
 * all sent to one optional RecyclerViewItemListener, each with its own action string. Until that
 * listener is assigned, these gestures do nothing.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

/**
 * data is read by index on each bind and for the count, so any change to it needs a matching
 * notify call to keep the rows in step.
 */
class SecurityListAdapter(var context: Context, var data: ArrayList<SecurityItem>) : RecyclerView.Adapter<SecurityListAdapter.SlideViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val inflate = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_security_list, viewGroup, false)
        return SlideViewHolder(inflate)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.deviceName.text = model.modelName
        // An empty or null roomName shows a fixed placeholder label instead of a blank field.
        slideViewHolder.roomPath.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        // address and channel each go through RgbUtils.colorToHex and are shown as first-second.
        slideViewHolder.configInfo.text = RgbUtils.colorToHex(model.address) + "-" + RgbUtils.colorToHex(model.channel)

        Glide.with(context).load(model.imageIcon).apply(GlideUtils.loadDeviceOffOptions()).into(slideViewHolder.deviceIcon)
        // position and model are captured at bind time, so the listener gets the index the row had
        // when it was last bound.
        slideViewHolder.deviceMenu.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("config", position, model)
            }
        }
        slideViewHolder.itemView.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("control", position, model)
            }
        }
        // Returning true marks the long press as handled even when no listener is set, so no
        // ordinary click follows it.
        slideViewHolder.itemView.setOnLongClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, model)
            }
            true
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceMenu: ImageButton = itemView.findViewById(R.id.deviceMenu)
        val deviceIcon: ImageView = itemView.findViewById<View>(R.id.deviceIcon) as ImageView
        val deviceName: TextView = itemView.findViewById<View>(R.id.deviceName) as TextView
        val roomPath: TextView = itemView.findViewById<View>(R.id.roomPath) as TextView
        val configInfo: TextView = itemView.findViewById(R.id.configInfo)
        val gridLayout: RelativeLayout = itemView.findViewById(R.id.gridLayout)
    }

    /**
     * If this is never assigned, the isInitialized checks above fail and clicks are ignored rather
     * than throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<SecurityItem>
}
