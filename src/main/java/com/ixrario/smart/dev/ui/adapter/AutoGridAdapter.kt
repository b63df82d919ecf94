/*
 * Binds AutoItem entries to grid cells showing a name, a room path and an icon loaded by Glide.
 * Taps on each cell's menu button go to listItemListener as a "menu" event with the row's position
 * and item. The listener is optional: until a caller assigns it, menu taps do nothing.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.AutoItem
import com.elvarel.frame.listener.ListItemListener

class AutoGridAdapter(var context: Context, var data: List<AutoItem>) : BaseAdapter() {
    lateinit var listItemListener: ListItemListener<AutoItem>

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_auto_grid, null)
        val model = data[position]
        convertView.findViewById<TextView>(R.id.sceneName).text = model.name
        // An empty or null roomPath shows a fixed label instead.
        convertView.findViewById<TextView>(R.id.roomPath).text = if (TextUtils.isEmpty(model.roomPath)) "全屋" else model.roomPath
        // If the image fails to load, Glide shows ic_scene_sun instead.
        Glide.with(context).load(model.imageIcon).error(R.mipmap.ic_scene_sun).into(convertView.findViewById<ImageView>(R.id.sceneIcon))

        // Built anew on each bind, so a recycled view reports its current position and model, not
        // those of an earlier row.
        val clickListener = View.OnClickListener {
            when (it.id) {
                convertView.findViewById<ImageButton>(R.id.sceneMenu).id -> {
                    if (::listItemListener.isInitialized) listItemListener.onItemMenuClick("menu", position, model)
                }
            }
        }

        convertView.findViewById<ImageButton>(R.id.sceneMenu).setOnClickListener(clickListener)
        return convertView
    }

    override fun getItem(position: Int): AutoItem = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
