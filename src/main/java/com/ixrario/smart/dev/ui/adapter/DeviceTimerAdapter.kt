/*
 * Shows a list of device timers in a RecyclerView, one row per DeviceTimer. onCreateViewHolder
 * inflates a row and SlideViewHolder looks up its views once; onBindViewHolder then fills them
 * from data[position] and attaches new listeners on each bind. The switch writes its state
 * straight back into the shared data list, while delete and row taps go out through
 * recyclerViewItemListener, which callers may assign at any time after construction.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.DeviceTimer
import com.elvarel.frame.listener.RecyclerViewItemListener

/**
 * 定时定控
 */
class DeviceTimerAdapter(var context: Context, var data: ArrayList<DeviceTimer>) : RecyclerView.Adapter<DeviceTimerAdapter.SlideViewHolder>() {
    /**
     * Both click handlers check isInitialized first, so taps made before this is assigned are
     * ignored instead of throwing.
     */
    lateinit var recyclerViewItemListener: RecyclerViewItemListener<DeviceTimer>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        return SlideViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_device_timer, viewGroup, false))
    }

    override fun onBindViewHolder(slideViewHolder: SlideViewHolder, position: Int) {

        val model = data[position]
        // Types 1 and 2 show fixed sunrise and sunset labels instead of a clock time; any other
        // type shows timer.time as given.
        when(model.timer.type){
            1 ->{ slideViewHolder.timerTime.text = "日出时间"}
            2 ->{ slideViewHolder.timerTime.text = "日落时间"}
            else ->{ slideViewHolder.timerTime.text = model.timer.time}
        }
        slideViewHolder.timerRepeat.text = model.timer.desc
        slideViewHolder.timerSwitch.isChecked = model.timer.open
        // The prefix is added only for a positive delaySecond: 30 gives the prefix followed by
        // delayDisplay, while 0 gives delayDisplay alone.
        slideViewHolder.delayTime.text = (if (model.task.delaySecond>0)"延时" else "")+model.task.delayDisplay
        if(model.task.controlsMap.isNotEmpty()){
            // Each display is appended after a comma and substring(1) drops the leading one, so
            // displays "A" and "B" become ",A,B" and then "A,B"; the empty case sets blank text so
            // a reused row shows nothing stale.
            var buffer = StringBuffer()
            for (value in model.task.controlsMap.values){
                buffer.append(",").append(value.display)
            }
            slideViewHolder.taskInfo.text = buffer.substring(1)
        } else {
            slideViewHolder.taskInfo.text = ""
        }
        slideViewHolder.timerSwitch.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Setting isChecked while binding can fire the listener left by an earlier bind of
                // this recycled holder; the isPressed check lets only user taps change timer.open.
                if (buttonView.isPressed){
                    data[position].timer.open = isChecked
                }
            }

        })
        slideViewHolder.listDelete.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {
                if (this@DeviceTimerAdapter::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemMenuClick("delete",position,model)
                }
            }

        })

        slideViewHolder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (this@DeviceTimerAdapter::recyclerViewItemListener.isInitialized) {
                    recyclerViewItemListener.onItemClick(position,model)
                }
            }

        })


    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class SlideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timerTime: TextView = itemView.findViewById<View>(R.id.timerTime) as TextView
        val timerRepeat: TextView = itemView.findViewById<View>(R.id.timerRepeat) as TextView
        val delayTime = itemView.findViewById<View>(R.id.delayTime) as TextView
        val taskInfo = itemView.findViewById<View>(R.id.taskInfo) as TextView
        val timerSwitch: CheckBox = itemView.findViewById<View>(R.id.timerSwitch) as CheckBox
        val listDelete: RelativeLayout = itemView.findViewById<View>(R.id.listDelete) as RelativeLayout

    }
}
