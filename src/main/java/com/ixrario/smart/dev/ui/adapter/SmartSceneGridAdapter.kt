/*
 * Binds a list of cached smart scenes into grid cells, showing each scene's name, room path,
 * hex-formatted address and channel, visibility state and icon. Each bind rewires the cell's
 * checkbox, menu button and cell body so that taps report "show" or "hide", "menu" or "execute" to
 * listItemListener, together with the bound position and scene. Every callback first checks that
 * the listener is initialized, so taps are reported only once it has been assigned.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrario.smart.db.entity.CacheSmartScene
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.RgbUtils
import com.elvarel.frame.listener.ListItemListener

class SmartSceneGridAdapter(var context: Context, var data: List<CacheSmartScene>) : BaseAdapter() {

    /**
     * If this is never assigned, taps still animate the cell but no callback is made.
     */
    lateinit var listItemListener: ListItemListener<CacheSmartScene>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is rebound in full below, so every field and listener must be set
        // on each call, not only when the view is first inflated.
        val itemView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_scene_panel, null)
        val model = data[position]
        itemView.findViewById<TextView>(R.id.sceneName).text = model.sceneName
        // A null or empty room path falls back to a fixed label.
        itemView.findViewById<TextView>(R.id.roomPath).text = if (!TextUtils.isEmpty(model.roomPath)) model.roomPath else "全屋"
        itemView.findViewById<TextView>(R.id.sceneConfig).text = "${RgbUtils.colorToHex(model.addr)}-${RgbUtils.colorToHex(model.channel)}"
        // When a view is recycled, this runs while the previous item's listener is still attached.
        // The isPressed check below stops that listener from reporting this programmatic change as
        // a user toggle of the old item.
        itemView.findViewById<CheckBox>(R.id.hideState).isChecked = model.state == 1
        itemView.findViewById<CheckBox>(R.id.hideState).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed && this::listItemListener.isInitialized) {
                listItemListener.onItemMenuClick(if (isChecked) "show" else "hide", position, model)
            }
        }

        // If the icon fails to load, the default sun icon is shown instead.
        Glide.with(context).load(model.sceneIcon)
            .error(R.mipmap.ic_scene_sun).into(itemView.findViewById<ImageView>(R.id.sceneIcon))
        val clickListener = View.OnClickListener {
            when (it.id) {
                it.findViewById<ImageButton>(R.id.sceneMenu).id -> {
                    if (this::listItemListener.isInitialized) {
                        listItemListener.onItemMenuClick("menu", position, model)
                    }
                }
                // Tapping the cell body plays the execute animation before the listener is
                // notified.
                it.findViewById<RelativeLayout>(R.id.gridLayout).id -> {
                    itemView.findViewById<ImageView>(R.id.execute)
                        .startAnimation(AnimationUtils.loadAnimation(context, R.anim.scene_execute))
                    if (this::listItemListener.isInitialized) {
                        listItemListener.onItemMenuClick("execute", position, model)
                    }
                }
            }
        }
        // Both views share one listener, which picks its branch from the clicked view's id.
        itemView.findViewById<ImageButton>(R.id.sceneMenu).setOnClickListener(clickListener)
        itemView.findViewById<RelativeLayout>(R.id.gridLayout).setOnClickListener(clickListener)
        return itemView
    }

    override fun getItem(position: Int): CacheSmartScene {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Ids are simply positions, so they do not stay stable when the data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
