/*
 * Backs an AdapterView with CityInfo rows that show only originalName. getItem returns the list
 * entry and getItemId returns the position. getView inflates item_city_result only when no
 * recycled view is passed in; otherwise it reuses that view and rewrites its text.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.CityInfo

class CityResultAdapter(var context: Context, var data: List<CityInfo>) : BaseAdapter() {
    override fun getItem(position: Int): CityInfo {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they change whenever data is reordered or replaced.
        return position.toLong()
    }

    override fun getCount(): Int {
        return if (data == null) 0 else data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView;

        // A non-null convertView is an earlier row from the same layout, so only its text needs
        // updating.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.item_city_result, null)

        }

        val item = data[position]
        // convertView is non-null here, either as passed in or just inflated.
        val cityName = convertView!!.findViewById<TextView>(R.id.cityName)

        cityName.text = item.originalName


        return convertView
    }

}
