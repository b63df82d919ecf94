/*
 * Shows each AutoCondition as a row of device name, room path and display text, reusing
 * convertView when given and reporting the position as the item id.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.AutoCondition

class AutoConditionAdapter(var context: Context, var data: List<AutoCondition>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        // Each bind sets all three texts, so nothing from a row's earlier item survives recycling.
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_auto_condition, null)
        val item = data[position]
        convertView.findViewById<TextView>(R.id.deviceName).text = item.deviceName
        convertView.findViewById<TextView>(R.id.deviceRoom).text = item.roomPath
        convertView.findViewById<TextView>(R.id.conditionDisplay).text = item.display
        return convertView
    }

    override fun getItem(position: Int): AutoCondition = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
