/*
 * Lists EnumCheck items as rows with a name and a checkbox, and lets taps toggle the checked flag
 * held in the data list.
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
import com.ixrario.smart.dev.model.EnumCheck

class EnumListAdapter(
    var context: Context, var data:List<EnumCheck>
):BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView?:LayoutInflater.from(context).inflate(R.layout.item_enum_list, null)
        val model = data[position]
        v.findViewById<TextView>(R.id.itemName).text = model.value
        v.findViewById<CheckBox>(R.id.selectCheck).isChecked = model.checked
        // The listener is replaced on every getView because it captures this call's model; a tap
        // flips the checkbox and model.checked together, so false becomes true in both.
        v.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                v.findViewById<CheckBox>(R.id.selectCheck).isChecked= !v.findViewById<CheckBox>(R.id.selectCheck).isChecked
                model.checked = !model.checked
            }
        })
        return v
    }

    override fun getItem(position: Int): EnumCheck {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
