/*
 * Fills item_knx_config rows for a BaseAdapter-backed list from KnxConfig entries, showing the
 * name, the control and status addresses, and a data type label, and it uses the position as the
 * item id.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.KnxConfig

class KnxConfigAdapter(var context: Context,var data:List<KnxConfig>):BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // Recycled views are reused, so every field below is set on each call so that no values
        // are left over from a previous row.
        if(view==null) view=LayoutInflater.from(context).inflate(R.layout.item_knx_config,null)
        val knx = data[position]
        view!!.findViewById<TextView>(R.id.itemName).text=knx.name
        // Each address must have at least three parts, which are joined with slashes, so [1, 2, 3]
        // is shown as 1/2/3.
        view.findViewById<TextView>(R.id.controlAddress).text="控制地址:${knx.controlAddress[0]}/${knx.controlAddress[1]}/${knx.controlAddress[2]}"
        view.findViewById<TextView>(R.id.backAddress).text="状态地址:${knx.backAddress[0]}/${knx.backAddress[1]}/${knx.backAddress[2]}"
        view.findViewById<TextView>(R.id.dataType).text= ConfigData.knxData[knx.knxType]
        return view
    }

    override fun getItem(position: Int): KnxConfig {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
