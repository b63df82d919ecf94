/*
 * Shows a list of DeviceEntity rows as device tiles in a RecyclerView and reorders that list when
 * rows are dragged. onBindViewHolder fills the text, tags and power-dependent styling, and sends
 * taps to recyclerViewItemListener as action strings. The ItemTouchListener callbacks move entries
 * in data during a drag and pass the whole list to the listener when the drag ends. Until the
 * listener is assigned, taps report nothing, and drags still reorder data.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

/**
 *  设备列表适配器，支持拖拽排序
 */
class DeviceListRecyclerAdapter(
    var context: Context,
    var data: ArrayList<DeviceEntity>
) : RecyclerView.Adapter<DeviceListRecyclerAdapter.SlideViewHolder>(), ItemTouchListener {

    /**
     * Assigned from outside after construction; every use first checks isInitialized, so events
     * before assignment are dropped rather than throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        return SlideViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.item_device_list_recycler,
                viewGroup, false
            )
        )
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {

        // TextUtils.isEmpty treats both null and "" as empty, so either shows the unassigned
        // label.
        val model = data[position]
        slideViewHolder.deviceName.text = model.name
        slideViewHolder.roomPath.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName

        when(model.type){
            0->{
                // Joins the three values, each passed through RgbUtils.colorToHex, as
                // "ID:<brand>,<addr>-<channel>".
                slideViewHolder.configInfo.text = "ID:" + RgbUtils.colorToHex(model.brand)+"," + RgbUtils.colorToHex(model.addr)+"-"+RgbUtils.colorToHex( model.channel)
            }
            1->{
                slideViewHolder.configInfo.text = "KNX协议"
            }
            2->{
                slideViewHolder.configInfo.text = "485协议"
            }
            3->{
                slideViewHolder.configInfo.text = "232协议"
            }
        }
        when(model.type){
            0->{
                slideViewHolder.configInfo.text = "ID:" + RgbUtils.colorToHex(model.brand)+"," + RgbUtils.colorToHex(model.addr)+"-"+RgbUtils.colorToHex( model.channel)
            }
            1->{
                slideViewHolder.configInfo.text = "KNX协议"
            }
            2->{
                slideViewHolder.configInfo.text = "485协议"
            }
            3->{
                slideViewHolder.configInfo.text = "232协议"
            }
        }

        // Integer division drops the last two digits, so st = 10412 gives 104 and the tag "RGBW";
        // any quotient outside 102..106 clears the tag.
        when(model.st / 100){
            102->{
                slideViewHolder.lampTag.text = "DM"
            }
            103->{
                slideViewHolder.lampTag.text = "CW"
            }
            104->{
                slideViewHolder.lampTag.text = "RGBW"
            }
            105->{
                slideViewHolder.lampTag.text = "RGB"
            }
            106->{
                slideViewHolder.lampTag.text = "RGBCW"
            }
            else->{
                // Cleared explicitly so a recycled holder does not keep the tag from a previous
                // row.
                slideViewHolder.lampTag.text = ""
            }
        }
        // hide == 0 means the row is shown, so the box is checked; any other value leaves it
        // unchecked.
        slideViewHolder.hideState.isChecked = model.hide==0
        showGridStyle(slideViewHolder, model)
        // One listener serves both buttons and picks the action by view id: the icon reports
        // "power" and the menu reports "config".
        val listener1 = View.OnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                when(it.id){
                    R.id.deviceIcon->recyclerViewItemListener.onItemMenuClick("power", position, model)
                    R.id.deviceMenu->recyclerViewItemListener.onItemMenuClick("config", position, model)
                }

            }
        }
        slideViewHolder.deviceMenu.setOnClickListener(listener1)
        slideViewHolder.deviceIcon.setOnClickListener(listener1)

        slideViewHolder.hideState.setOnCheckedChangeListener ( CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if(buttonView.isPressed && this::recyclerViewItemListener.isInitialized){
                recyclerViewItemListener.onItemMenuClick(
                    if (isChecked) "show" else "hide",
                    position,
                    model
                    )
            }
        })
        // A tap anywhere else on the row reports "control".
        slideViewHolder.itemView.setOnClickListener{
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("control", position, model)
            }
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up each child view once per holder, so binding does not search the layout again.
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceMenu: ImageButton  = itemView.findViewById(R.id.deviceMenu) as ImageButton
        val deviceIcon: ImageView  = itemView.findViewById(R.id.deviceIcon) as ImageView
        val deviceName: TextView  = itemView.findViewById(R.id.deviceName) as TextView
        val lampTag: TextView    = itemView.findViewById(R.id.lampTag) as TextView
        val roomPath: TextView        = itemView.findViewById(R.id.roomPath) as TextView
        val configInfo: TextView        = itemView.findViewById(R.id.configInfo) as TextView
        val hideState: CheckBox       = itemView.findViewById(R.id.hideState) as CheckBox
        val gridLayout: RelativeLayout= itemView.findViewById(R.id.gridLayout) as RelativeLayout

    }

    /**
     * power == 1 selects the blue background, light text and imageIcon2 with the "on" Glide
     * options; any other value selects the white background, dark text and imageIcon. Both
     * branches set every styled property, so a recycled holder never keeps the other state's
     * colors.
     */
    private fun showGridStyle(v:SlideViewHolder,model: DeviceEntity){
        if(model.power==1){
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_blue)
            v.deviceMenu.setImageResource(R.mipmap.ic_menu_white)
            v.deviceName.setTextColor(Color.parseColor("#FFFFFF"))
            v.lampTag.setTextColor(Color.parseColor("#EEEEEE"))
            v.roomPath.setTextColor(Color.parseColor("#EEEEEE"))
            v.configInfo.setTextColor(Color.parseColor("#EEEEEE"))
            Glide.with(context)
                .load(model.imageIcon2)
                .apply(GlideUtils.loadDeviceOnOptions())
                .into(v.deviceIcon)
        }else{
            v.gridLayout.setBackgroundResource(R.mipmap.bg_grid_white)
            v.deviceMenu.setImageResource(R.mipmap.ic_menu_black)
            v.deviceName.setTextColor(Color.parseColor("#000000"))
            v.lampTag.setTextColor(Color.parseColor("#757575"))
            v.roomPath.setTextColor(Color.parseColor("#757575"))
            v.configInfo.setTextColor(Color.parseColor("#757575"))
            Glide.with(context)
                .load(model.imageIcon)
                .apply(GlideUtils.loadDeviceOffOptions())
                .into(v.deviceIcon)
        }
    }



    /**
     * Called repeatedly during one drag. For data [A,B,C] moving 0 to 2, removing A leaves [B,C],
     * and inserting at 2 gives [B,C,A]; notifyItemMoved then animates the same move without
     * rebinding.
     */
    override fun onItemMove(holder: RecyclerView.ViewHolder?, fromPosition: Int, targetPosition: Int) {
        // Only the upper bound is checked.
        if (fromPosition < data.size && targetPosition < data.size) {
            val remove = data.removeAt(fromPosition)
            data.add(targetPosition, remove)
            notifyItemMoved(fromPosition, targetPosition)
        }
    }

    override fun onItemSelect(holder: RecyclerView.ViewHolder?) {
        // Shrinks the dragged row to 95% as visual feedback; onItemClear restores it.
        holder?.itemView?.scaleX = 0.95f
        holder?.itemView?.scaleY = 0.95f
    }

    override fun onItemClear(holder: RecyclerView.ViewHolder?) {
        holder?.itemView?.scaleX = 1f
        holder?.itemView?.scaleY = 1f

        if (this::recyclerViewItemListener.isInitialized) {

            // Reports the final order once per drag, not on every step, handing over the same list
            // the adapter keeps mutating.
            recyclerViewItemListener.onItemMove(data)
        }
    }

    /**
     * Swipe-to-dismiss is accepted but does nothing.
     */
    override fun onItemDismiss(holder: RecyclerView.ViewHolder?) {

    }
}
