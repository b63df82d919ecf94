/*
 * Shows a RecyclerView list of ProCategoryParam entries as checkbox rows or text rows, chosen from
 * each entry's type string, and passes row gestures to an optional RecyclerViewItemListener.
 * getItemViewType turns an entry into 0 or 1, onCreateViewHolder inflates the holder for that
 * number, and onBindViewHolder fills the holder and attaches new handlers.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.elvarel.frame.listener.RecyclerViewItemListener

class ParamConfigListAdapter(
    var context: Context,
    var data: ArrayList<ProCategoryParam>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays unset until a caller assigns it, and every handler checks isInitialized first, so with
     * no listener all taps and long presses are ignored.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<ProCategoryParam>

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Type 0 gets the checkbox layout, while 1 and any other number get the value layout, so
        // an unexpected type still yields a ValueView.
        return when (i) {
            0 -> {
                val view: View =
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_param_config_bool, viewGroup, false)
                BoolView(view)
            }
            1 -> {
                val view: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_param_config_value, viewGroup, false)
                ValueView(view)
            }
            else ->  {
                val view: View = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_param_config_value, viewGroup, false)
                ValueView(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Defaults to 1, so an unrecognised type string is shown as a value row.
        var type: Int = 1
        when (data[position].type) {
            "bool" -> type = 0
            "value", "enum" -> type = 1
        }
        return type
    }

    override fun onBindViewHolder(slideViewHolder: RecyclerView.ViewHolder, position: Int) {
        val model = data[position]
        if (slideViewHolder is BoolView) {
            slideViewHolder.paramName.text = model.name
            // Only a valueSet of exactly 1 counts as on, so 0, 2 or any other number shows
            // unchecked.
            slideViewHolder.boolCheck.isChecked = model.valueSet == 1
            slideViewHolder.boolCheck.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed && this::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemMenuClick(
                        if (isChecked) "open" else "close",
                        position,
                        model
                    )
                }
            }
            slideViewHolder.itemView.setOnLongClickListener(View.OnLongClickListener {
                if (this::recyclerViewItemListener.isInitialized)
                    recyclerViewItemListener.onItemMenuClick("delete", position, model)
                return@OnLongClickListener true
            })
        } else if (slideViewHolder is ValueView) {
            slideViewHolder.paramName.text = model.name
            // Cleared first so that a recycled holder never keeps its previous entry's text, and
            // an enum with a null enumSet stays blank.
            slideViewHolder.valueText.text = ""
            if ("value" == model.type) {
                // For example, valueSet 25 with set true shows "25", but with set false the row
                // stays blank.
                slideViewHolder.valueText.text = if (model.set) model.valueSet.toString() else ""
            } else if ("enum" == model.type){
                if (model.enumSet!=null){
                    slideViewHolder.valueText.text = model.enumSet
                }
            }

            slideViewHolder.itemView.setOnClickListener {
                if (this::recyclerViewItemListener.isInitialized) {
                    // position and model are captured when the row is bound, not read at click
                    // time.
                    recyclerViewItemListener.onItemClick(position, model)
                }
            }
            slideViewHolder.itemView.setOnLongClickListener(View.OnLongClickListener {
                if (this::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemMenuClick("delete", position, model)
                }
                // Returning true consumes the long press, so it does not also trigger the row's
                // click handler.
                return@OnLongClickListener true
            })
        }
    }

    inner class BoolView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val paramName: TextView = itemView.findViewById(R.id.paramName)
        val boolCheck: CheckBox = itemView.findViewById(R.id.boolCheck)
    }

    inner class ValueView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val paramName: TextView = itemView.findViewById(R.id.paramName)
        val valueText: TextView = itemView.findViewById(R.id.valueText)
    }


    override fun getItemCount(): Int {
        return data.size
    }

}
