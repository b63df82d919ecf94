/*
 * Shows each panel key scene as a tile with its panel name, key name, formatted address and key
 * channel, plus a hide/show checkbox driven by state, and forwards user actions to an optional
 * ListItemListener. Actions are reported as strings: show or hide from the checkbox, menu from the
 * menu button, and execute from tapping the tile, which also plays the scene_execute animation on
 * the execute image. No callback is made while listItemListener is unassigned.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.db.entity.CachePanelKeyScene
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.ListItemListener

class ScenePanelAdapter(var context: Context, var data: List<CachePanelKeyScene>) : BaseAdapter(){
    /**
     * Assigned from outside after construction; every use checks isInitialized first, so an
     * adapter without it only displays.
     */
    lateinit var listItemListener: ListItemListener<CachePanelKeyScene>
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView?: LayoutInflater.from(context).inflate(R.layout.item_scene_panel, null)
        val model = data[position]
        v.findViewById<TextView>(R.id.sceneName).text = model.panelName
        v.findViewById<TextView>(R.id.roomPath).text = model.keyName
        v.findViewById<TextView>(R.id.sceneConfig).text = RgbUtils.colorToHex(model.addr) + "-" + RgbUtils.colorToHex(model.keyChannel)

        // A state of 1 means ticked; any other value leaves the box clear.
        v.findViewById<CheckBox>(R.id.hideState).isChecked = model.state == 1

        // Only user-initiated changes are reported
        v.findViewById<CheckBox>(R.id.hideState).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton, isCheck: Boolean) {
                if(compoundButton.isPressed && this@ScenePanelAdapter::listItemListener.isInitialized){
                    listItemListener.onItemMenuClick(if(isCheck) "show" else "hide", position, model)
                }
            }
        })


        val listener = object : View.OnClickListener{
            override fun onClick(vc: View) {
                // Branches are tried in order; findViewById checks the view itself first, so a
                // branch matches when vc carries that id.
                when(vc.id){
                    vc.findViewById<ImageButton>(R.id.sceneMenu).id ->{
                        if (this@ScenePanelAdapter::listItemListener.isInitialized) {
                            listItemListener.onItemMenuClick("menu", position, model)
                        }
                    }
                    vc.findViewById<RelativeLayout>(R.id.gridLayout).id ->{
                        var  execute = v.findViewById<ImageView>(R.id.execute)
                        val animation = AnimationUtils.loadAnimation(context, R.anim.scene_execute)
                        // The animation starts before the listener is told, so it plays even when
                        // no listener is set.
                        execute.startAnimation(animation)
                        if (this@ScenePanelAdapter::listItemListener.isInitialized) {
                            listItemListener.onItemMenuClick("execute", position, model)
                        }
                    }
                }
            }
        }

        v.findViewById<ImageButton>(R.id.sceneMenu).setOnClickListener(listener)
        v.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(listener)
        return v
    }

    override fun getItem(position: Int): CachePanelKeyScene {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data?.size ?: 0
    }
}
