/*
 * Binds device entities into list rows that show an icon, the device name and one summary line of
 * room and hexadecimal identifiers. Rows are reused through convertView, and every field is
 * rewritten on each bind.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.utils.GlideUtils

class PanelDeviceAdapter(
    var context: Context,
    var data: List<DeviceEntity>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val deviceView = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_panel_device, null)

        val deviceModel = data[position]

        // Glide loads the icon with the options from GlideUtils.loadDeviceOffOptions for every
        // device.
        Glide.with(context).load(deviceModel.imageIcon).apply(GlideUtils.loadDeviceOffOptions())
            .into(deviceView.findViewById<ImageView>(R.id.deviceIcon))

        deviceView.findViewById<TextView>(R.id.deviceName).text = deviceModel.name

        var roomName = deviceModel.roomName
        // A null or empty room name is replaced by a fixed placeholder label.
        if (TextUtils.isEmpty(deviceModel.roomName)) roomName = "未分配"
        // Brand, address and channel print in hexadecimal; for example, addr 26 gives "1a" and
        // channel 0 gives "0".
        deviceView.findViewById<TextView>(R.id.roomPath).text = "${roomName},ID:${Integer.toHexString(deviceModel.brand)},地址:${Integer.toHexString(deviceModel.addr)},通道:${Integer.toHexString(deviceModel.channel)}"
        return deviceView
    }

    override fun getItem(position: Int): DeviceEntity {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
