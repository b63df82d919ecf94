/*
 * Offers the same multi-select tiles as the scene grid editor, but for panel key scenes. Each tile
 * shows the panel name, key name, formatted address and key channel, plus the hide state (state ==
 * 1) with no listener on it. Tapping a tile adds or removes its panelKeyId in selectSet, which
 * getView reads back so ticks survive view recycling.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.db.entity.CachePanelKeyScene
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils

class ScenePanelEditAdapter(var context: Context, var data: List<CachePanelKeyScene>) : BaseAdapter(){
    /**
     * Ticked panelKeyId values; because they are ids, not positions, a tick stays with its item if
     * data is reordered.
     */
    var selectSet : HashSet<Long> = hashSetOf()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView?: LayoutInflater.from(context).inflate(R.layout.item_scene_video_edit, null)
        val model = data[position]
        v.findViewById<TextView>(R.id.sceneName).text = model.panelName
        v.findViewById<TextView>(R.id.roomPath).text = model.keyName
        v.findViewById<TextView>(R.id.sceneConfig).text = RgbUtils.colorToHex(model.addr) + "-" + RgbUtils.colorToHex(model.keyChannel)

        v.findViewById<CheckBox>(R.id.hideState).isChecked = model.state == 1
        // Refreshed on every bind because a recycled tile keeps the previous item's tick.
        v.findViewById<CheckBox>(R.id.selectCheck).isChecked = selectSet.contains(model.panelKeyId)

        // Tapping the tile toggles its selection
        val listener = object : View.OnClickListener{
            override fun onClick(vc: View) {
                when(vc.id){
                    vc.findViewById<RelativeLayout>(R.id.gridLayout).id ->{
                        // Toggles by reading the checkbox, which matches selectSet because getView
                        // seeded it from the set.
                        if(v.findViewById<CheckBox>(R.id.selectCheck).isChecked){
                            v.findViewById<CheckBox>(R.id.selectCheck).isChecked = false
                            selectSet.remove(model.panelKeyId)
                        } else {
                            v.findViewById<CheckBox>(R.id.selectCheck).isChecked = true
                            selectSet.add(model.panelKeyId)
                        }
                    }
                }
            }
        }

        v.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(listener)
        return v
    }

    override fun getItem(position: Int): CachePanelKeyScene {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // Returns the position, so ids are not stable across changes to data.
        return position.toLong()
    }

    override fun getCount(): Int {
        return data?.size ?: 0
    }
}
