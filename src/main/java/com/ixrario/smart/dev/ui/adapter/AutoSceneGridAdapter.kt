/*
 * Shows SceneItem entries in the scene grid cell: the name, the room path (or a fixed label when
 * the path is empty), and a Glide-loaded icon that falls back to ic_scene_sun on error. Unlike
 * AutoGridAdapter, it offers no menu action.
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
import com.ixrario.smart.dev.api.response.SceneItem

class AutoSceneGridAdapter(var context: Context, var data: List<SceneItem>) : BaseAdapter() {

    override fun getView(position: Int, conv: View?, parent: ViewGroup?): View {
        val convertView = conv ?: LayoutInflater.from(context).inflate(R.layout.item_scene_grid, null)
        val item = data[position]
        convertView.findViewById<TextView>(R.id.sceneName).text = item.name
        convertView.findViewById<TextView>(R.id.roomPath).text = if (TextUtils.isEmpty(item.roomPath)) "全屋" else item.roomPath
        Glide.with(context).load(item.imageIcon).error(R.mipmap.ic_scene_sun).into(convertView.findViewById<ImageView>(R.id.sceneIcon))
        val menuBtn = convertView.findViewById<ImageButton>(R.id.sceneMenu)
        // Hidden on every bind, so this layout's menu button never shows in this grid, recycled
        // cells included.
        menuBtn.visibility = View.GONE
        return convertView
    }

    override fun getItem(position: Int): SceneItem = data[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = data.size
}
