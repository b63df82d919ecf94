/*
 * Feeds a list of KeyCell to a grid, one item_key_grid cell per key. A recycled cell is reused
 * when one is passed, and positions serve as item ids.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell

/**
 * Each cell is a key showing KeyCell.name; callers read the fv of the tapped position themselves.
 */
class KeyGridAdapter(var context: Context, var data: List<KeyCell>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_key_grid, null)
        convertView.findViewById<TextView>(R.id.keyName).text = data[position].name
        return convertView
    }

    /**
     * getItem returns the KeyCell at that position. A click handler can call it with the tapped
     * position to read that cell's fv.
     */
    override fun getItem(position: Int): KeyCell = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
