/*
 * Shows a list of DeviceEntity records as grid cards and turns taps and drag gestures into
 * callbacks on a host-supplied RecyclerViewItemListener. onBindViewHolder fills each card's text
 * and delegates the on/off look to showGridStyle, which picks colours and the Glide icon from
 * DeviceUtils.checkDevicePower. The data list is shared with the caller and is reordered in place
 * by onItemMove during a drag. onItemClear runs when the gesture ends and hands the whole list to
 * the listener.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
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
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

class DeviceRecyclerAdapter(
    var context: Context,
    var data: ArrayList<DeviceEntity>
) : RecyclerView.Adapter<DeviceRecyclerAdapter.SlideViewHolder>(), ItemTouchListener {
    /**
     * Left unset until the host assigns it, and every use checks isInitialized first, so taps and
     * drags before assignment are ignored instead of throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_device_recycler, viewGroup, false)
        // Inflating with attachToRoot false leaves attaching the card to RecyclerView, while the
        // parent still supplies layout params.
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        // The position indexes data directly, so the list must change only together with the
        // matching notify call, as onItemMove does.
        val model: DeviceEntity = data[position]

        //设备名称
        slideViewHolder.deviceName.text = model.name

        //设备位置
        slideViewHolder.roomPath.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName

        //配置信息
        when (model.type) {
            // Type 0 shows "ID:brand,addr-channel", each value passed through RgbUtils.colorToHex.
            // Other types outside 0 to 3 clear configInfo.
            0 -> slideViewHolder.configInfo.text = "ID:" + RgbUtils.colorToHex(model.brand)
                .toString() + "," + RgbUtils.colorToHex(model.addr).toString() + "-" + RgbUtils.colorToHex(
                model.channel
            ).toString()
            // Types 1 to 3 show a fixed protocol label with no per-device values.
            1 -> slideViewHolder.configInfo.text = "KNX协议"
            2 -> slideViewHolder.configInfo.text = "485协议"
            3 -> slideViewHolder.configInfo.text = "232协议"
            else -> {
                slideViewHolder.configInfo.text = ""
            }
        }

        //设备状态
        showGridStyle(slideViewHolder, model)

        //设置菜单
        slideViewHolder.deviceMenu.setOnClickListener {
            // The three handlers differ only in the action string: "config" for the menu button,
            // "power" for the icon and "control" for the rest of the card. The model is the one
            // captured at bind time.
            if (this::recyclerViewItemListener.isInitialized)
                recyclerViewItemListener.onItemMenuClick("config", slideViewHolder.adapterPosition, model)
        }

        //控制设备
        slideViewHolder.deviceIcon.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized)
                recyclerViewItemListener.onItemMenuClick("power", slideViewHolder.adapterPosition, model)
        }

        slideViewHolder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized)
                recyclerViewItemListener.onItemMenuClick("control", slideViewHolder.adapterPosition, model)
        }

    }

    override fun getItemCount(): Int {
        // onItemMove removes and re-adds one entry, so the count stays the same during a drag.
        return data.size
    }

    //设置设备样式
    private fun showGridStyle(v: SlideViewHolder, model: DeviceEntity) {
        // Both branches set every styled property, so a recycled holder never keeps colours from
        // the other state. Powered devices load imageIcon2 and unpowered ones load imageIcon.
        if (DeviceUtils.checkDevicePower(model)) {
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_blue)
            v.deviceMenu.setImageResource(R.mipmap.ic_menu_white)
            v.deviceName.setTextColor(Color.WHITE)
            v.roomPath.setTextColor(Color.parseColor("#EEEEEE"))
            v.configInfo.setTextColor(Color.parseColor("#EEEEEE"))
            Glide.with(context).load(model.imageIcon2).apply(GlideUtils.loadDeviceOnOptions())
                .into(v.deviceIcon)
        } else {
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_white)
            v.deviceMenu.setImageResource(R.mipmap.ic_menu_black)
            v.deviceName.setTextColor(Color.BLACK)
            v.roomPath.setTextColor(Color.parseColor("#757575"))
            v.configInfo.setTextColor(Color.parseColor("#757575"))
            Glide.with(context).load(model.imageIcon).apply(GlideUtils.loadDeviceOffOptions())
                .into(v.deviceIcon)
        }
    }


    //拖拽排序
    /**
     * 当Item移动时回调
     *
     * @param fromPosition   移动前的位置
     * @param targetPosition 移动后的位置
     */
    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // Only the upper bounds are checked. For example, moving index 1 to 3 in [A,B,C,D,E]
        // removes B to give [A,C,D,E], then inserts it at 3, giving [A,C,D,B,E].
        if (fromPosition < data.size && targetPosition < data.size) {
            val entity = data[fromPosition]
            data.removeAt(fromPosition)
            data.add(targetPosition, entity)
            // Views are moved without rebinding; the click lambdas read the holder's current
            // position when clicked.
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    /**
     * 当左右滑动Item时回调
     */
    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {
    }

    /**
     * 当拖拽或滑动Item选中时回调
     */
    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        // The card shrinks to 95% while it is held, and onItemClear restores the scale to 1.0.
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    /**
     * 当拖拽或者滑动结束时回调
     */
    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1.0f
        holder?.itemView?.scaleY = 1.0f
        // The reordered list is reported once when the gesture ends rather than on each step, so
        // the listener sees only the final order.
        if (this::recyclerViewItemListener.isInitialized)
            recyclerViewItemListener.onItemMove(data)
    }

    /**
     * Views are looked up once when the holder is created, and each bind reuses these references.
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceMenu: ImageButton = itemView.findViewById(R.id.deviceMenu)
        val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val roomPath: TextView = itemView.findViewById(R.id.roomPath)
        val configInfo: TextView = itemView.findViewById(R.id.configInfo)
        val gridLayout: RelativeLayout = itemView.findViewById(R.id.gridLayout)
    }
}
