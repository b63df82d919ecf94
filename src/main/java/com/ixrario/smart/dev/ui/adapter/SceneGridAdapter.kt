/*
 * Feeds a grid of cached scenes, where each cell shows the name, a room path or fallback text, two
 * hex values from `addr` and `channel`, and an icon. Each cell has two click targets: the menu
 * button and the cell layout. Both go to one listener per cell, which tells them apart by view id.
 * The listener forwards a "menu" or "execute" action with position and item to an optional
 * `listItemListener`. An execute click also plays an animation on the cell's execute icon, even
 * when no listener is set.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.ListItemListener

class SceneGridAdapter(var context: Context, var data: List<CacheSceneItem>) : BaseAdapter() {

    lateinit var listItemListener: ListItemListener<CacheSceneItem>

    override fun getCount(): Int = data?.size ?: 0

    override fun getItem(p0: Int): CacheSceneItem = data[p0]

    /**
     * The id is simply the position.
     */
    override fun getItemId(p0: Int): Long = p0.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // A recycled cell is reused when the grid offers one, and otherwise the layout is inflated
        // without a parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_scene_grid, null)
        }
        var model = data[position]
        view!!.findViewById<TextView>(R.id.sceneName).text = model.name
        view!!.findViewById<TextView>(R.id.roomPath).text = if (TextUtils.isEmpty(model.roomPath)) "全屋" else model.roomPath
        view!!.findViewById<TextView>(R.id.sceneConfig).text = "${RgbUtils.colorToHex(model.addr)}-${RgbUtils.colorToHex(model.channel)}"
        Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_scene_sun).into(view!!.findViewById<ImageView>(R.id.sceneIcon))
        // Built anew on each call, so it captures this call's position, model and cell view. A
        // recycled cell therefore never reports an older item.
        var listener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val id = v!!.id
                val sceneMenu = v!!.findViewById<ImageButton>(R.id.sceneMenu)
                if (id == sceneMenu.id) {
                    // The listener is `lateinit` and may never be set, so clicks are dropped
                    // instead of throwing.
                    if (this@SceneGridAdapter::listItemListener.isInitialized) {
                        listItemListener.onItemMenuClick("menu", position, model)
                    }
                } else {
                    val gridLayout = v!!.findViewById<RelativeLayout>(R.id.gridLayout)
                    if (id == gridLayout.id) {
                        // The icon is looked up from the cell view rather than the clicked view
                        // `v`.
                        val iconView = view!!.findViewById<ImageView>(R.id.execute)
                        var animation = AnimationUtils.loadAnimation(context, R.anim.scene_execute)
                        iconView.startAnimation(animation)
                        if (this@SceneGridAdapter::listItemListener.isInitialized) {
                            listItemListener.onItemMenuClick("execute", position, model)
                        }
                    }
                }
            }

        }
        // Both listeners are set again on every call because the cell may have been recycled from
        // another position.
        view!!.findViewById<ImageButton>(R.id.sceneMenu).setOnClickListener(listener)
        view!!.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(listener)
        return view!!
    }
}
