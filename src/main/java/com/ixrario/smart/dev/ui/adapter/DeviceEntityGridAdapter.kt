/*
 * Backs a grid of DeviceEntity cells, each showing a name, a room name and a device icon. getView
 * inflates a cell or reuses one, sets its texts, and then calls showGridStyle. showGridStyle uses
 * a power flag to choose the background, the text colours, and which icon field and Glide options
 * to load. getView always passes false, so every cell gets the white style and the imageIcon
 * image.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.ListItemListener

class DeviceEntityGridAdapter(var context: Context, var data: List<DeviceEntity>) : BaseAdapter() {
    override fun getItem(position: Int): DeviceEntity = data[position]

    /**
     * The id is the position itself, not anything taken from the entity.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // Only inflate when there is no recycled cell to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device_entity_grid, null)
        }

        val model = data[position]
        // The texts are reset on every bind, so a reused cell never keeps the previous item's name
        // or room.
        view!!.findViewById<TextView>(R.id.deviceName).text = model.name
        // Nothing replaces an empty or null room name, so the room line is simply left blank.
        view!!.findViewById<TextView>(R.id.roomPath).text = model.roomName
        view!!.showGridStyle(false, model)

        return view
    }

    lateinit var listItemListener: ListItemListener<DeviceEntity>
    override fun getCount(): Int {
        return data.size
    }

    /**
     * Declared as an extension on the cell view, so the lookups resolve inside that cell. When
     * power is true, the cell gets the blue background, white and light-grey text, and imageIcon2
     * with the on options. When it is false, the cell gets the white background, black and grey
     * text, and imageIcon with the off options.
     */
    private fun View.showGridStyle(power: Boolean, model: DeviceEntity) {
        if (power) {
            findViewById<RelativeLayout>(R.id.gridLayout).setBackgroundResource(R.mipmap.bg_grid_blue)
            findViewById<TextView>(R.id.deviceName).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.roomPath).setTextColor(Color.parseColor("#EEEEEE"))
            // The adapter's context is named explicitly because, inside this extension, this
            // refers to the View.
            Glide.with(this@DeviceEntityGridAdapter.context).load(model.imageIcon2)
                .apply(GlideUtils.loadDeviceOnOptions())
                .into(findViewById<ImageView>(R.id.deviceIcon))
        } else {
            findViewById<RelativeLayout>(R.id.gridLayout).setBackgroundResource(R.mipmap.bg_grid_white)
            findViewById<TextView>(R.id.deviceName).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.roomPath).setTextColor(Color.parseColor("#757575"))
            Glide.with(this@DeviceEntityGridAdapter.context).load(model.imageIcon)
                .apply(GlideUtils.loadDeviceOffOptions())
                .into(findViewById<ImageView>(R.id.deviceIcon))
        }
    }
}
