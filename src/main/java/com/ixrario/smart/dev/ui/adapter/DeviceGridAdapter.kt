/*
 * Backs a grid of HomeDeviceInfo cells that uses the same layout and two-state styling as the
 * entity grid, plus a menu button in each cell. getView sets the name and room, applies
 * showGridStyle in its off state, and attaches one click listener to both the menu button and the
 * whole cell. A tap on the menu button is passed to listItemListener, tagged "menu" with the
 * position and the item, but only after a listener has been assigned.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.ListItemListener

class DeviceGridAdapter(var context: Context, var data: List<HomeDeviceInfo>) : BaseAdapter() {
    override fun getItem(position: Int): HomeDeviceInfo = data[position]

    /**
     * The position serves as the id, so ids describe slots rather than devices.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // A cell is inflated only when the grid offers none to recycle.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device_grid, null)
        }

        val model = data[position]
        // Here the name comes from deviceName; the room text is shown as given, with no fallback.
        view!!.findViewById<TextView>(R.id.deviceName).text = model.deviceName
        view!!.findViewById<TextView>(R.id.roomPath).text = model.roomName
        view!!.showGridStyle(false, model)

        // The listener is recreated per bind so the captured position and model match the item
        // that is now in this cell.
        val itemLister = View.OnClickListener {
            val id = it.id
            // it is the clicked view; comparing its id tells which of the two wired views fired.
            if (id == it.findViewById<ImageButton>(R.id.deviceMenu).id) {
                // Without this lateinit guard, a tap before a listener is set would throw.
                if (::listItemListener.isInitialized) {
                    listItemListener.onItemMenuClick("menu", position, model)
                }
            } else if (id == it.findViewById<RelativeLayout>(R.id.gridLayout).id) {
            }
        }
        // Calling setOnClickListener on a recycled cell replaces the earlier listener, so stale
        // positions are not reported.
        view.findViewById<ImageButton>(R.id.deviceMenu).setOnClickListener(itemLister)
        view.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(itemLister)
        return view
    }

    /**
     * The screen that owns the grid must assign this; until then, menu taps are ignored.
     */
    lateinit var listItemListener: ListItemListener<HomeDeviceInfo>
    override fun getCount(): Int {
        return data.size
    }

    /**
     * Besides switching the background, text colours and icon source, power also switches the menu
     * button between its white and black images.
     */
    private fun View.showGridStyle(power: Boolean, model: HomeDeviceInfo) {
        if (power) {
            findViewById<RelativeLayout>(R.id.gridLayout).setBackgroundResource(R.mipmap.bg_grid_blue)
            findViewById<ImageButton>(R.id.deviceMenu).setImageResource(R.mipmap.ic_menu_white)
            findViewById<TextView>(R.id.deviceName).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.roomPath).setTextColor(Color.parseColor("#EEEEEE"))
            // The outer adapter's context is named explicitly because, inside this View extension,
            // this means the cell.
            Glide.with(this@DeviceGridAdapter.context).load(model.imageIcon2)
                .apply(GlideUtils.loadDeviceOnOptions())
                .into(findViewById<ImageView>(R.id.deviceIcon))
        } else {
            findViewById<RelativeLayout>(R.id.gridLayout).setBackgroundResource(R.mipmap.bg_grid_white)
            findViewById<ImageButton>(R.id.deviceMenu).setImageResource(R.mipmap.ic_menu_black)
            findViewById<TextView>(R.id.deviceName).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.roomPath).setTextColor(Color.parseColor("#757575"))
            Glide.with(this@DeviceGridAdapter.context).load(model.imageIcon)
                .apply(GlideUtils.loadDeviceOffOptions())
                .into(findViewById<ImageView>(R.id.deviceIcon))
        }
    }
}
