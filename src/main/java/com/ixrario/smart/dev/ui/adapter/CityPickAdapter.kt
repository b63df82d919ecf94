/*
 * Shows CityInfo entries in a RecyclerView as a list split into sections by letter. Each row shows
 * its city name. A letter header appears only when the row's letter differs from the previous
 * row's. A divider appears only when the next row has the same letter. The header and divider
 * logic compares neighbours by position, so data must already be grouped by letter, or the same
 * header repeats. Row clicks go to recyclerViewItemListener, which is set after construction;
 * until it is set, clicks do nothing.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.CityInfo
import com.elvarel.frame.listener.RecyclerViewItemListener

class CityPickAdapter(var context: Context, var data: ArrayList<CityInfo>) : RecyclerView.Adapter<CityPickAdapter.SlideViewHolder>() {


    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.cityName)
        val cityIndex: TextView = itemView.findViewById(R.id.cityIndex)
        val divider: View = itemView.findViewById(R.id.cityDivider)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_city_pick, viewGroup, false)
        return SlideViewHolder(itemView)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]

        slideViewHolder.name.text = model.originalName


        // Both branches set visibility because a recycled holder may still carry another row's
        // header state. For letters A, A, B: row 0 shows "A", row 1 hides its header, and row 2
        // shows "B".
        if (position > 0) {
            val lastSection = data[position - 1].letter
            if (model.letter == lastSection) {
                slideViewHolder.cityIndex.visibility = View.GONE
            } else {
                slideViewHolder.cityIndex.visibility = View.VISIBLE
                slideViewHolder.cityIndex.text = model.letter
            }
        } else {
            slideViewHolder.cityIndex.visibility = View.VISIBLE
            slideViewHolder.cityIndex.text = model.letter
        }

        // For the same A, A, B: row 0 shows a divider, row 1 has none because the next row is B,
        // and row 2 is last, so it has none. Dividers therefore only separate rows within a
        // section.
        if (position < data.size - 1) {
            val nextSection = data[position + 1].letter
            if (model.letter == nextSection) {
                slideViewHolder.divider.visibility = View.VISIBLE
            } else {
                slideViewHolder.divider.visibility = View.GONE
            }
        } else {
            slideViewHolder.divider.visibility = View.GONE
        }

        // The listener gets the position and model captured when the row was bound.
        slideViewHolder.itemView.setOnClickListener {
            // The isInitialized check prevents an UninitializedPropertyAccessException when no
            // listener has been assigned yet.
            if (::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemClick(position, model);
            }
        }

    }


    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * This is read at click time, so a listener assigned after rows are bound still receives their
     * clicks.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<CityInfo>


}
