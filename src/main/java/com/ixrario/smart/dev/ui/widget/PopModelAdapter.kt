/*
 * Builds each popup row in code as a padded TextView and reuses it across positions. The row's
 * text is the mode label, and its left drawable is looked up by that same label.
 */
package com.ixrario.smart.dev.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixrario.smart.dev.common.ConfigData
import com.elvarel.frame.utils.CommonUtils

/**
 * Rows of the air-conditioner mode popup: each label with its icon from ConfigData.modelIcons.
 */
class PopModelAdapter(private val context: Context, private val models: ArrayList<String>) : BaseAdapter() {

    override fun getCount(): Int = models.size

    override fun getItem(position: Int): String = models[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The cast assumes any recycled view is one of the TextViews created here. The 8dp
        // padding, converted to pixels, also sets the gap between icon and text.
        val view = convertView as TextView? ?: TextView(context).apply {
            val pad = CommonUtils.dp2px(context, 8f)
            setPadding(pad, pad, pad, pad)
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = pad
        }
        val model = models[position]
        view.text = model
        // A label with no entry gives resource 0, which means no drawable, so a recycled row also
        // loses any icon it had before.
        view.setCompoundDrawablesWithIntrinsicBounds(ConfigData.modelIcons[model] ?: 0, 0, 0, 0)
        return view
    }
}
