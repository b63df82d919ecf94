/*
 * Backs a list of floors with a checkbox on each row and keeps the ticked floors in checkFloors.
 * getView rebuilds each row's tick from that set, and tapping a row flips the checkbox and the set
 * together so the two stay matched.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.Floor

import java.util.HashSet

class PickFloorAdapter(var context: Context, var data: List<Floor>) : BaseAdapter() {


    /**
     * Membership depends on Floor's equals and hashCode, so a floor equal to one already held is
     * stored only once.
     */
    var checkFloors = HashSet<Floor>()
    override fun getItem(position: Int): Floor {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_pick_floor, null)
        val view = v.findViewById<TextView>(R.id.floorName)
        view.text = data[position].name
        // Set from checkFloors on every call, so a reused convertView shows its new floor's state
        // rather than its old one.
        v.findViewById<CheckBox>(R.id.selectCheck).isChecked = checkFloors.contains(data[position])
        v.setOnClickListener(object : View.OnClickListener{
            override fun onClick(clickedView: View?) {
                if (v.findViewById<CheckBox>(R.id.selectCheck).isChecked) {
                    v.findViewById<CheckBox>(R.id.selectCheck).isChecked = false
                    checkFloors.remove(data[position])
                }else{
                    v.findViewById<CheckBox>(R.id.selectCheck).isChecked = true
                    checkFloors.add(data[position])
                }
            }
        })

        return v
    }
}
