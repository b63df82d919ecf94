/*
 * Lists TimerBean tasks as a day schedule and adds one blank footer item after the last task.
 * getItemViewType and getItemCount together reserve that extra position. onCreateViewHolder builds
 * either a task row or a plain spacer view. Consecutive tasks with the same timeStr share one time
 * header, hidden by checkTitle, and tasks whose execute time has passed are greyed out and cannot
 * be toggled. A user tap on a switch writes back to data and is reported through the lateinit
 * listener when it has been assigned.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.TimerBean
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.utils.CommonUtils

/**
 * 定时任务日程表
 */
class TimerScheduleAdapter(var context: Context, var data: ArrayList<TimerBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The margins are converted from dp to pixels once, at construction, using the given context.
     */
    private val marginTop = CommonUtils.dp2px(context, 56f)
    private val marginLeft = CommonUtils.dp2px(context, 40f)
    private val marginTop2 = CommonUtils.dp2px(context, 16f)


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        if (viewType == 0) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_timer_schedule, viewGroup, false)
            viewHolder = SlideViewHolder(view)
        } else {
            // The footer is an empty View with a minimum height of 104dp. It gives blank space
            // below the last task and is bound to no data.
            val view = View(context)
            view.minimumHeight = CommonUtils.dp2px(context, 104f)
            viewHolder = FooterView(view)
        }
        return viewHolder
    }


    override fun onBindViewHolder(slideViewHolder: RecyclerView.ViewHolder, position: Int) {
        // The footer is skipped here. Its position equals data.size, so data[position] would be
        // out of range for it.
        if (slideViewHolder is SlideViewHolder) {
            val model = data[position]
            slideViewHolder.run {
                checkTitle(position, model, slideViewHolder)
                // tasks whose execution time has passed are greyed out and locked
                if (System.currentTimeMillis() > model.executeTime.time) {
                    // The else branch must clear the overlay and re-enable the switch, since a
                    // recycled row may still carry the past-task state.
                    rootView.foreground = context.getDrawable(R.color.foreground_color)
                    timerSwitch.isEnabled = false
                    // timerState is ticked for tasks that have passed and cleared for upcoming
                    // ones.
                    timerState.isChecked = true
                } else {
                    rootView.foreground = null
                    timerSwitch.isEnabled = true
                    timerState.isChecked = false
                }
                timerText.text = model.timeStr
                timerName.text = model.taskName
                timerLocal.text = model.roomPath
                timerSwitch.isChecked = model.open
                // Only a user tap is stored in the row and reported as "open" or "close".
                timerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        // Writing back keeps the switch state when the row is rebound.
                        data[position].open = isChecked
                        if (::recyclerViewItemListener.isInitialized) {
                            recyclerViewItemListener.onItemMenuClick(if (isChecked) "open" else "close", position, model)
                        }
                    }
                }
            }
        }
    }

    // hides the time header when the previous item shares the same time
    private fun checkTitle(position: Int, model: TimerBean, slideViewHolder: SlideViewHolder) {
        // A fresh LayoutParams is built on each bind. The left margin is always 40dp, and only the
        // top margin varies.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = marginLeft
        var isEqual = false
        // Position 0 has no previous item, so it always shows its header.
        if (position > 0) {
            isEqual = model.timeStr == data[position - 1].timeStr
        }
        // For example, with timeStr values 08:00, 08:00 and 09:00, position 1 hides its header and
        // uses a 16dp top margin. Positions 0 and 2 show their headers with 56dp.
        if (isEqual) {
            params.topMargin = marginTop2
            slideViewHolder.timerContent.layoutParams = params
            slideViewHolder.timerTitle.visibility = View.GONE
        } else {
            params.topMargin = marginTop
            slideViewHolder.timerContent.layoutParams = params
            slideViewHolder.timerTitle.visibility = View.VISIBLE
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 tasks, positions 0 to 2 are type 0 (task rows) and position 3 is type 1 (the
        // footer).
        return if (position < data.size) 0 else 1
    }


    override fun getItemCount(): Int {
        // The extra item is the footer, so even an empty list still shows one item.
        return data.size + 1
    }

    /**
     * 正常的view
     */
    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timerTitle: LinearLayout = itemView.findViewById(R.id.timerTitle)
        val timerText: TextView = itemView.findViewById(R.id.timerText)
        val timerState: CheckBox = itemView.findViewById(R.id.timerState)
        val timerName: TextView = itemView.findViewById(R.id.timerName)
        val timerLocal: TextView = itemView.findViewById(R.id.timerLocal)
        val timerSwitch: CheckBox = itemView.findViewById(R.id.timerSwitch)
        val timerContent: RelativeLayout = itemView.findViewById(R.id.timerContent)
        val rootView: FrameLayout = itemView.findViewById(R.id.rootView)
    }

    /**
     * footview
     */
    inner class FooterView(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Callbacks are only sent after this listener is assigned. Until then, switch taps update data
     * but are not reported.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<TimerBean>
}
