/*
 * Lists KnxConfigEnum entries, each with an editable value field, and writes edits back into the
 * data list. Each row gets one TextWatcher, added only when the view is first inflated; because
 * views are recycled, the watcher finds its target through the EditText's tag, which every getView
 * call resets to the current position.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KnxConfigEnum

class EnumConfigAdapter(
    var context: Context,
    var data:List<KnxConfigEnum>
):BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = convertView?:LayoutInflater.from(context).inflate(R.layout.item_enum_config, null)
        val kce = data[position]
        v.findViewById<TextView>(R.id.enumName).text = kce.name
        // The tag must be set before setText: setText fires the watcher, and with the old tag it
        // would write this row's value into the previously shown entry.
        v.findViewById<EditText>(R.id.enumValue).tag = position
        v.findViewById<EditText>(R.id.enumValue).setText(kce.knxValue.toString())
        if (convertView == null) v.findViewById<EditText>(R.id.enumValue).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Empty text is skipped, so clearing the field keeps the previous knxValue. Text
                // that is not an integer is skipped too.
                if (!TextUtils.isEmpty(p0)){
                    val position = v.findViewById<EditText>(R.id.enumValue).tag as Int
                    // Text that parses, such as "12", sets knxValue to 12 on the entry at the
                    // tag's position.
                    p0.toString().toIntOrNull()?.let { data[position].knxValue = it }
                }
            }
        })

        return v
    }

    override fun getItem(position: Int): KnxConfigEnum {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
