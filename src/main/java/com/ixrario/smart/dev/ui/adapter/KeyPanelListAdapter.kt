/*
 * Binds KeyPanelItem records into RecyclerView rows that show the panel name, address and layout,
 * room, and a sense icon, and reports row taps and delete taps through a RecyclerViewItemListener.
 * onCreateViewHolder inflates item_key_panel_list, and SlideViewHolder looks up the row's views
 * once per holder. onBindViewHolder fills those views from data and installs fresh click listeners
 * on every bind. The listener field is lateinit and is assigned after construction, and until it
 * is set, every click is dropped.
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
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.RecyclerViewItemListener
import java.util.ArrayList

class KeyPanelListAdapter(var context: Context,var data:ArrayList<KeyPanelItem>) :RecyclerView.Adapter<KeyPanelListAdapter.SlideViewHolder>(){
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_key_panel_list,viewGroup,false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.name.text=model.panelName
        // The address text comes from RgbUtils.colorToHex(addr), and the raw type value follows it
        // after two spaces under the layout label.
        slideViewHolder.type.text = "地址:${RgbUtils.colorToHex(model.addr)}  布局:${model.type}"
        // A null or empty roomName shows the unassigned label instead of a blank field.
        slideViewHolder.room.text=if(TextUtils.isEmpty(model.roomName)) "未分配" else model.roomName
        slideViewHolder.listDelete.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // The isInitialized check stops a tap made before the listener is assigned from
                // throwing UninitializedPropertyAccessException. A delete tap is reported with the
                // tag "delete", the bound position and the item.
                if(::recyclerViewItemListener.isInitialized){
                    recyclerViewItemListener.onItemMenuClick("delete",position,model)
                }
            }
        })
        slideViewHolder.sense.visibility=if(model.supportSense) View.VISIBLE else View.GONE
        slideViewHolder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                if(::recyclerViewItemListener.isInitialized){
                    recyclerViewItemListener.onItemClick(position,model)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return data.size
    }

    lateinit var recyclerViewItemListener :RecyclerViewItemListener<KeyPanelItem>
    inner class SlideViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        val name: TextView = itemView.findViewById(R.id.panelName)
        val type: TextView = itemView.findViewById(R.id.panelType)
        val room: TextView = itemView.findViewById(R.id.roomName)
        val sense: ImageView = itemView.findViewById(R.id.senseSupport)
        val listDelete: RelativeLayout = itemView.findViewById(R.id.listDelete)
    }

}
