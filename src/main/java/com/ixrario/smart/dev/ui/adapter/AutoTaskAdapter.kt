/*
 * Feeds a list of AutoTask to an AdapterView. getCount and getItem read the data list directly,
 * and positions double as item ids. getView reuses the recycled row when one is passed and
 * inflates item_auto_task otherwise.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.AutoTask

/**
 * Each row shows a task's name and its description (scene name or device count).
 */
class AutoTaskAdapter(var context: Context, var data: List<AutoTask>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        // A recycled row is refilled in place. Both texts are set on every call, so a reused row
        // never keeps the previous task's text.
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_auto_task, null)
        val item = data[position]
        convertView.findViewById<TextView>(R.id.taskName).text = item.name
        convertView.findViewById<TextView>(R.id.taskDescribe).text = item.describe
        return convertView
    }

    override fun getItem(position: Int): AutoTask = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
