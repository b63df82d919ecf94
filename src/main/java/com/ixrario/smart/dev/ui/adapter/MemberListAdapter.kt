/*
 * Shows home members in a RecyclerView, one row per HomeMember with mobile, name, avatar, a role
 * label and, for role 3, an end date. Each holder looks up its child views once in
 * onCreateViewHolder, and onBindViewHolder fills them. A tap on a row's delete area goes to a
 * RecyclerViewItemListener with the tag "delete", the bound position and the member, and the
 * listener performs the removal.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.HomeMember
import com.ixrario.smart.dev.utils.GlideUtils
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.RoundImageView
import com.elvarel.frame.utils.DateFormatUtils

class MemberListAdapter(
    var context: Context,
    var data: ArrayList<HomeMember>
) : RecyclerView.Adapter<MemberListAdapter.SlideViewHolder>() {

    lateinit var recyclerViewItemListener: RecyclerViewItemListener<HomeMember>

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SlideViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_member_list, viewGroup, false)
        return SlideViewHolder(view)
    }


    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {
        val model = data[position]
        slideViewHolder.userMobile.text = model.mobile
        slideViewHolder.username.text = model.username

        // Glide loads the avatar asynchronously with the header options from GlideUtils.
        Glide.with(context).load(model.header).apply(GlideUtils.loadHeaderOptions()).into(slideViewHolder.userHeader)

        // Role codes 0 to 3 each map to a fixed label, and any other code falls back to a generic
        // label.
        slideViewHolder.userRole.text = when(model.role) {
            0 -> "创建者"
            1 -> "管理员"
            2 -> "普通用户"
            3 -> "临时用户"
            else -> "一般用户"
        }

        // Only role 3 with a non-null invalidTime gets text, a prefix followed by a yyyy-MM-dd
        // date. Every other case writes an empty string so that a recycled holder does not keep
        // the previous member's date.
        if (model.role == 3) {
            slideViewHolder.invalidTime.text = if (model.invalidTime!=null) "至 ${DateFormatUtils.getDate2Str(model.invalidTime, "yyyy-MM-dd")}" else ""
        } else {
            slideViewHolder.invalidTime.text = ""
        }

        slideViewHolder.delete.setOnClickListener {
            if (this::recyclerViewItemListener.isInitialized) {
                recyclerViewItemListener.onItemMenuClick("delete", position, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val username: TextView = itemView.findViewById(R.id.username)
        val userRole: TextView = itemView.findViewById(R.id.userRole)
        val userMobile: TextView = itemView.findViewById(R.id.userMobile)
        val invalidTime: TextView = itemView.findViewById(R.id.invalidTime)
        val userHeader: RoundImageView = itemView.findViewById(R.id.userHeader)
        val delete: FrameLayout = itemView.findViewById(R.id.listDelete)
    }


}
