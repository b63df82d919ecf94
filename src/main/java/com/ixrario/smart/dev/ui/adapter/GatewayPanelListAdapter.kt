/*
 * Lists panel entities in a RecyclerView using item_gateway_panel_list rows. Each row shows the
 * panel name, its addr through RgbUtils.colorToHex together with its type value, its room, and an
 * indicator for sense support. As in the gateway list, the listener is assigned after
 * construction. It receives onItemClick for row taps and onItemMenuClick with "delete" for the
 * delete area.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.entity.PanelEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.RecyclerViewItemListener

class GatewayPanelListAdapter(var context: Context, var data: ArrayList<PanelEntity>)
    : RecyclerView.Adapter<GatewayPanelListAdapter.SlideViewHolder>() {
    /**
     * Clicks are only reported once this is assigned; until then the isInitialized checks below
     * silently drop them.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<PanelEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        //创建ViewHolder返回每一项的布局
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_gateway_panel_list, viewGroup, false)
        return SlideViewHolder(v)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        //将创建的View注册点击事件
        val model = data[i]
        slideViewHolder.name.text = model.panelName
        // type is printed as it is after its label, while addr is converted first.
        slideViewHolder.type.text = "地址:${RgbUtils.colorToHex(model.addr)}  布局:${model.type}"
        slideViewHolder.room.text = if (TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName

        //删除
        slideViewHolder.listDelete.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", i, model)
            }
        }
        // Visibility is set on every bind, in both directions, because recycled holders keep the
        // previous row's visibility. With supportSense false the icon is GONE and takes up no
        // space.
        slideViewHolder.sense.visibility = if(model.supportSense){View.VISIBLE}else{View.GONE}
        slideViewHolder.itemView.setOnClickListener{
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(i, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val type: TextView
        val room: TextView
        val sense: ImageView
        val listDelete: RelativeLayout

        init {
            name = itemView.findViewById(R.id.panelName)
            type = itemView.findViewById(R.id.panelType)
            room = itemView.findViewById(R.id.roomName)
            sense = itemView.findViewById(R.id.senseSupport)
            listDelete = itemView.findViewById(R.id.listDelete)
        }
    }
}
