/*
 * Shows timer entries as a list of rows, each with a time, a repeat description and an on/off
 * switch. Rows are grouped under a scene header. The header is shown only on the first of
 * consecutive rows that share a sceneId, so the grouping works only when `data` is ordered by
 * scene.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.TimerInfo
import com.elvarel.frame.listener.RecyclerViewItemListener

class TimerTabAdapter(
    var context: Context,
    var data: ArrayList<TimerInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceEntity>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SlideViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_timer_tab, viewGroup, false)
        )
    }

    /**
     *  绑定数据
     */
    override fun onBindViewHolder(slideViewHolder: RecyclerView.ViewHolder, position: Int) {

        // `onCreateViewHolder` always returns a `SlideViewHolder`, so this check passes for every
        // row.
        if (slideViewHolder is SlideViewHolder) {

            val timerInfo = data[position]

            // Despite its name, true means the header is hidden: this row has the same sceneId as
            // the row above. For sceneIds [5, 5, 7], headers appear on rows 0 and 2 only. Row 0
            // always shows its header.
            var sceneVisible = false
            if (position > 0) {
                val beforeInfo = data[position-1]
                if (timerInfo.sceneId == beforeInfo.sceneId) {
                    sceneVisible = true
                }
            }
            slideViewHolder.sceneView.visibility = if (sceneVisible) View.GONE else View.VISIBLE

            slideViewHolder.sceneName.text = timerInfo.sceneName
            // Types 1 and 2 show a fixed label instead of a clock time. Any other type shows
            // `timerInfo.time` as given.
            when (timerInfo.type) {
                1 -> {
                    slideViewHolder.timerTime.text = "日出时间"
                }
                2 -> {
                    slideViewHolder.timerTime.text = "日落时间"
                }
                else -> {
                    slideViewHolder.timerTime.text = timerInfo.time
                }
            }

            slideViewHolder.timerRepeat.text = timerInfo.desc
            // Every bind sets the switch state, because recycled views keep the previous row's
            // state.
            slideViewHolder.timerSwitch.isChecked = timerInfo.open
        }
    }


    /**
     * Returns the text before the first "/", so "A/B/C" gives "A". If there is no slash, or the
     * slash is at index 0, the whole string comes back unchanged.
     */
    private fun getFloor(roomPath: String): String {
        var floor = roomPath
        var end = floor.indexOf("/")
        if (end > 0) {
            floor = floor.substring(0, end)
        }
        return floor
    }


    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the row's views once, so binding does not repeat `findViewById`.
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sceneName: TextView = itemView.findViewById(R.id.sceneName)
        val timerTime: TextView = itemView.findViewById(R.id.timerTime)
        val timerRepeat: TextView = itemView.findViewById(R.id.timerRepeat)
        val timerSwitch: CheckBox = itemView.findViewById(R.id.timerSwitch)
        val sceneView: LinearLayout = itemView.findViewById(R.id.sceneView)
    }
}
