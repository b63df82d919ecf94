/*
 * Shows DeviceEntity rows as selectable cards whose text, colours and icon depend on the device's
 * type and power state, and lets rows be reordered by drag. selectSet holds the ids, as Long, of
 * checked devices. Each bind reads it to restore the checkbox, and each row tap toggles both the
 * checkbox and the set, so selections survive view recycling. The ItemTouchListener callbacks move
 * entries within data, shrink a held row and restore it on release. Dismissal changes nothing.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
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

class DeviceCheckRecyclerAdapter(var context: Context, var data: ArrayList<DeviceEntity>) : RecyclerView.Adapter<DeviceCheckRecyclerAdapter.SlideViewHolder>(), ItemTouchListener {

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectCheck: CheckBox = itemView.findViewById(R.id.selectCheck)
        val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val roomPath: TextView = itemView.findViewById(R.id.roomPath)
        val configInfo: TextView = itemView.findViewById(R.id.configInfo)
        val gridLayout: RelativeLayout = itemView.findViewById(R.id.gridLayout)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_device_check_recycler, viewGroup, false)
        return SlideViewHolder(itemView)
    }

    /**
     * The set is public, so callers can read the chosen ids or fill it before binding. Rows with
     * the same id share one selection.
     */
    var selectSet: HashSet<Long> = HashSet();


    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]


        slideViewHolder.deviceName.text = model!!.name

        // TextUtils.isEmpty treats null and "" alike, so both show the fixed placeholder text.
        slideViewHolder.roomPath.text =
            if (TextUtils.isEmpty(model!!.roomName)) "未分配" else model!!.roomName

        // Only types 0–3 set configInfo. Other types clear the text the reused view last held.
        when (model!!.type) {
            0 -> {
                // Type 0 builds "ID:" followed by brand, addr and channel, each passed through
                // RgbUtils.colorToHex, in the form brand,addr-channel.
                slideViewHolder.configInfo.text = "ID:" + RgbUtils.colorToHex(model!!.brand) + "," + RgbUtils.colorToHex(model!!.addr) + "-" + RgbUtils.colorToHex(model!!.channel)
            }
            2 -> {
                slideViewHolder.configInfo.text = "485协议"
            }
            1 -> {
                slideViewHolder.configInfo.text = "KNX协议"
            }
            3 -> {
                slideViewHolder.configInfo.text = "232协议"
            }
            else -> {
                slideViewHolder.configInfo.text = ""
            }
        }
        showGridStyle(slideViewHolder, model)
        // Set on every bind because a recycled holder may still show the previous row's check.
        slideViewHolder.selectCheck.isChecked = selectSet.contains(model.id.toLong())

        slideViewHolder.itemView.setOnClickListener {
            // The checkbox state decides the direction, and the set is changed in the same step,
            // so the two stay in agreement.
            if (slideViewHolder.selectCheck.isChecked) {
                slideViewHolder.selectCheck.isChecked = false
                selectSet.remove(model.id.toLong())
            } else {
                slideViewHolder.selectCheck.isChecked = true
                selectSet.add(model.id.toLong())
            }

        }


    }


    override fun getItemCount(): Int {
        return data.size
    }

    //按设备开关状态显示背景、文字颜色和图标
    private fun showGridStyle(v: SlideViewHolder, model: DeviceEntity) {
        // Both branches set the background, all three text colours and the icon, so a recycled row
        // never keeps the other state's look. The "on" branch loads imageIcon2 and the "off"
        // branch loads imageIcon, each with its own Glide options.
        if (DeviceUtils.checkDevicePower(model)) {
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_blue)
            v.deviceName.setTextColor(Color.parseColor("#FFFFFF"))
            v.roomPath.setTextColor(Color.parseColor("#EEEEEE"))
            v.configInfo.setTextColor(Color.parseColor("#EEEEEE"))
            Glide.with(context)
                .load(model.imageIcon2)
                .apply(GlideUtils.loadDeviceOnOptions())
                .into(v.deviceIcon)
        } else {
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_white)
            v.deviceName.setTextColor(Color.parseColor("#000000"))
            v.roomPath.setTextColor(Color.parseColor("#757575"))
            v.configInfo.setTextColor(Color.parseColor("#757575"))
            Glide.with(context)
                .load(model.imageIcon)
                .apply(GlideUtils.loadDeviceOffOptions())
                .into(v.deviceIcon)
        }

    }

    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // A move is ignored when either position is past the end of data.
        if (fromPosition < data.size && targetPosition < data.size) {
            val entity: DeviceEntity = data.get(fromPosition)
            // For [A, B, C], moving 0 to 2 removes A to give [B, C], then inserts A at index 2 to
            // give [B, C, A], which matches notifyItemMoved(0, 2).
            data.removeAt(fromPosition)
            data.add(targetPosition, entity)
            // This notifies the move without rebinding. The click lambdas capture the model rather
            // than the position, so they stay correct after a move.
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        // Shrinks the held row to 95% while it is dragged; onItemClear returns it to full size.
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1.0f
        holder?.itemView?.scaleY = 1.0f
    }

    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {
    }
}
