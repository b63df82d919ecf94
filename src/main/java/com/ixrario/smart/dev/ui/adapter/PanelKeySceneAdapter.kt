/*
 * Binds a list of panel key scenes into RecyclerView rows and keeps a multi-selection in
 * selectSet. Each bind restores the checkbox from selectSet. A row tap notifies the optional
 * listener and then toggles both the checkbox and the scene's membership.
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
import com.ixrario.smart.dev.api.request.PanelKeyScene
import com.elvarel.frame.listener.RecyclerViewItemListener

class PanelKeySceneAdapter(
        var context: Context,
        var data: ArrayList<PanelKeyScene>) : RecyclerView.Adapter<PanelKeySceneAdapter.SlideViewHolder>() {

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val panelName: TextView = itemView.findViewById(R.id.panelName)
        val panelKey: TextView = itemView.findViewById(R.id.panelKey)
        val keyType: TextView = itemView.findViewById(R.id.keyType)
        var selectCheck: CheckBox = itemView.findViewById(R.id.selectCheck)
    }

    /**
     * Optional: taps are reported only after a caller assigns it, because the click handler checks
     * isInitialized first.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<PanelKeyScene>

    /**
     * Holds the selected scenes; contains and remove rely on PanelKeyScene equality.
     */
    var selectSet: ArrayList<PanelKeyScene> = arrayListOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_panel_key_scene, viewGroup, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, i: Int) {
        val model = data[i]
        slideViewHolder.panelName.text = model.panelName
        // Channels from 0x10 upwards are the long-press variants of a key
        slideViewHolder.panelKey.text = if (model.keyChannel >= 0x10) model.keyName + " 长按" else model.keyName.toString()
        slideViewHolder.keyType.text = model.typeName
        // Recycled holders keep the previous row's check state, so it is reset from selectSet on
        // every bind.
        slideViewHolder.selectCheck.isChecked = selectSet.contains(model)
        slideViewHolder.itemView.setOnClickListener {
            if (::recyclerViewItemListener.isInitialized) {
                // Runs before the toggle below, so the listener sees the selection as it was
                // before this tap; i is the position captured when the row was bound.
                recyclerViewItemListener.onItemClick(i, model)
            }
            if(slideViewHolder.selectCheck.isChecked){
                slideViewHolder.selectCheck.isChecked = false
                selectSet.remove(model)
            }else{
                slideViewHolder.selectCheck.isChecked = true
                selectSet.add(model)
            }
        }


    }

    override fun getItemCount(): Int {
        return data.size
    }
}
