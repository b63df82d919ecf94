/*
 * Backs a device configuration list: each DeviceEntity becomes a row showing its icon, its name,
 * and a line with its room and hex-formatted identifiers. getCount and getItem read straight from
 * data. getView inflates a row or reuses one, fills it, and gives the config button and the
 * control area one shared click listener. That listener forwards taps to listItemListener with a
 * "config" or "control" tag, the row position and the entity. The owner must assign the listener,
 * and until it does, taps do nothing.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.ListItemListener

class DeviceConfigAdapter(var context: Context, var data: List<DeviceEntity>) : BaseAdapter() {
    override fun getItem(position: Int): DeviceEntity = data[position]

    /**
     * The id is just the position, so it follows the slot and not the entity when data is
     * reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // Inflate only when no recycled row is offered; a reused row keeps its old contents until
        // each field below overwrites it.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device_config, null)
        }
        val model = data[position]
        // This always loads the off-state icon, using the option set from GlideUtils.
        Glide.with(context).load(model.imageIcon)
            .apply(GlideUtils.loadDeviceOffOptions())
            .into(view!!.findViewById<ImageView>(R.id.deviceIcon))
        view.findViewById<TextView>(R.id.deviceName).text = model.name
        // A null or empty room name falls back to a fixed placeholder text.
        val roomPath = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName

        // Brand, address and channel are shown in unpadded lowercase hex, so an addr of 26 gives
        // "1a" and -1 gives "ffffffff".
        view.findViewById<TextView>(R.id.roomPath).text = "$roomPath,ID:${Integer.toHexString(model.brand)},地址:${
            Integer.toHexString(
                model.addr
            )
        },通道:${Integer.toHexString(
            model.channel
        )}"

        // The listener is built on each bind so it captures this call's position and model,
        // because the row may have shown another item before.
        val itemLister = View.OnClickListener {
            val id = it.id
            if (id == view.findViewById<ImageButton>(R.id.config).id) {
                // This check guards the lateinit field, since reading it before assignment would
                // throw.
                if (::listItemListener.isInitialized) {
                    listItemListener.onItemMenuClick("config", position, model)
                }
            } else if (id == view.findViewById<LinearLayout>(R.id.control).id) {
                if (::listItemListener.isInitialized) {
                    listItemListener.onItemMenuClick("control", position, model)
                }
            }
        }
        view.findViewById<ImageButton>(R.id.config).setOnClickListener(itemLister)
        view.findViewById<LinearLayout>(R.id.control).setOnClickListener(itemLister)
        return view
    }


    /**
     * The owner of the list sets this; before that, row taps are dropped.
     */
    lateinit var listItemListener: ListItemListener<DeviceEntity>
    override fun getCount(): Int {
        return data.size
    }

}
