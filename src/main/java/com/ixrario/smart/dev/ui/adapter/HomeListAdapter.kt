/*
 * Binds a list of HomeBean to RecyclerView rows, writing homeNo, deviceSn and city into three text
 * views. Row taps go to recyclerViewItemListener once one has been assigned. The holder looks its
 * views up once at creation, so onBindViewHolder only sets text and the click handler.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.elvarel.frame.listener.RecyclerViewItemListener

class HomeListAdapter(var context: Context, var data: ArrayList<HomeBean>) : RecyclerView.Adapter<HomeListAdapter.SlideViewHolder>() {

    lateinit var recyclerViewItemListener: RecyclerViewItemListener<HomeBean>

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_home_list, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val bean = data[position]
        slideViewHolder.homeName.text = bean.homeNo
        // The deviceCount view receives the deviceSn field.
        slideViewHolder.deviceCount.text = bean.deviceSn
        slideViewHolder.homeAddress.text = bean.city
        slideViewHolder.itemView.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                // Uses the position captured at bind time and reads data when the tap happens, so
                // the item sent is whatever sits at that index then.
                recyclerViewItemListener.onItemClick(position, data[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val homeName: TextView = itemView.findViewById(R.id.homeName)
        val deviceCount: TextView = itemView.findViewById(R.id.deviceCount)
        val homeAddress: TextView = itemView.findViewById(R.id.homeAddress)

    }

}
