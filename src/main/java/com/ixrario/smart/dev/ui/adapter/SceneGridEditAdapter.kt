/*
 * Binds each cached scene to a grid tile showing its name, room path, addr and channel formatted
 * through RgbUtils.colorToHex and joined by a hyphen, and a Glide-loaded icon, so the user can
 * tick tiles for a multi-select edit. The ticked scenes live in selectSet, keyed by sceneId.
 * getView restores each checkbox from that set when a recycled tile is rebound, and the click
 * listener keeps the checkbox and the set in step.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils

class SceneGridEditAdapter(var context: Context, var data: List<CacheSceneItem>) : BaseAdapter(){
    /**
     * Holds the sceneId of every ticked tile, keyed by id rather than position; being a set,
     * ticking an id that is already present adds nothing.
     */
    var selectSet : HashSet<Long> = hashSetOf()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView?: LayoutInflater.from(context).inflate(R.layout.item_scene_grid_edit, null)
        val model = data[position]
        v.findViewById<TextView>(R.id.sceneName).text = model.name
        // An empty or null roomPath falls back to a fixed label.
        v.findViewById<TextView>(R.id.roomPath).text = if (TextUtils.isEmpty(model.roomPath)) "全屋" else model.roomPath
        v.findViewById<TextView>(R.id.sceneConfig).text = RgbUtils.colorToHex(model.addr) + "-" + RgbUtils.colorToHex(model.channel)
        // Must be set on every bind, since a recycled view still carries the previous item's tick.
        v.findViewById<CheckBox>(R.id.selectCheck).isChecked = selectSet.contains(model.sceneId)

        Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_scene_sun).into(v.findViewById<ImageView>(R.id.sceneIcon))

        // Tapping the tile toggles its selection
        val listener = object : View.OnClickListener{
            override fun onClick(vc: View) {
                    when(vc.id){
                        vc.findViewById<RelativeLayout>(R.id.gridLayout).id ->{
                            // The checkbox is read instead of selectSet; the two agree because
                            // getView seeded the box from the set.
                            if(v.findViewById<CheckBox>(R.id.selectCheck).isChecked){
                                v.findViewById<CheckBox>(R.id.selectCheck).isChecked = false
                                selectSet.remove(model.sceneId)
                            } else {
                                v.findViewById<CheckBox>(R.id.selectCheck).isChecked = true
                                selectSet.add(model.sceneId)
                            }
                        }

                    }
            }
        }

        v.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(listener)
        return v
    }

    override fun getItem(position: Int): CacheSceneItem {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data?.size ?: 0
    }
}
