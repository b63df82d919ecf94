/*
 * Shows key panels as a list of rows, each with name, address with layout type, room, and a
 * sense-support icon. Taps on the row and on its delete area go to `recyclerViewItemListener`.
 * That listener is optional; taps are ignored until it is assigned.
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

class ZigbeeListAdapter(
    var context: Context,
    var data: ArrayList<KeyPanelItem>
) : RecyclerView.Adapter<ZigbeeListAdapter.SlideViewHolder>() {
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<KeyPanelItem>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        return SlideViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_key_panel_list, viewGroup, false)
        )
    }


    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val keyPanelItem = data[position]
        slideViewHolder.name.text = keyPanelItem.panelName
        // The address is formatted through `RgbUtils.colorToHex` before the "地址:" label, then the
        // layout type is appended.
        slideViewHolder.type.text = "地址:"+ RgbUtils.colorToHex(keyPanelItem.addr) + "  布局:" + keyPanelItem.type
        // `TextUtils.isEmpty` is true for both null and "", so a panel with no room name shows the
        // fallback label.
        slideViewHolder.room.text = if (TextUtils.isEmpty(keyPanelItem.roomName)) "未分配" else keyPanelItem.roomName
        // Each bind replaces the click handlers. The lambdas capture this bind's position and
        // item, and the delete tap sends the menu key "delete".
        slideViewHolder.listDelete.setOnClickListener {
            // Checking `isInitialized` avoids an `UninitializedPropertyAccessException` when no
            // listener has been assigned.
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position,keyPanelItem)
            }
        }
        // Uses GONE rather than INVISIBLE, so unsupported panels leave no empty gap for the icon.
        slideViewHolder.sense.visibility = if(keyPanelItem.supportSense) View.VISIBLE else View.GONE
        slideViewHolder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(position, keyPanelItem)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Caches the row's views once per holder. The field names differ from the layout IDs, for
     * example `type` is `panelType`.
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.panelName)
        val type: TextView = itemView.findViewById(R.id.panelType)
        val room: TextView = itemView.findViewById(R.id.roomName)
        val sense: ImageView = itemView.findViewById(R.id.senseSupport)
        val listDelete: RelativeLayout = itemView.findViewById(R.id.listDelete)
    }
}
