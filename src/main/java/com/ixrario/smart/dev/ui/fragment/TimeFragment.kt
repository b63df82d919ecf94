/*
 * Shows today's timer schedule for the saved home in a vertical list and lets each entry be
 * switched on or off. Each time the fragment resumes, it reads the stored home and user token and
 * asks the scene API for today's schedule under the tag "schedule". The response handler then
 * refills the shared timerData list that the adapter was built on in onViewCreated. Item menu taps
 * send a timer switch request under the tag "switch", and the timer button opens
 * TimerTabListActivity.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.TimerSwitch
import com.ixrario.smart.dev.api.response.TimerBean
import com.ixrario.smart.dev.ui.TimerTabListActivity
import com.ixrario.smart.dev.ui.adapter.TimerScheduleAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.widget.VerticalParam
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.utils.CommonUtils

class TimeFragment : BaseFragment() {

    /**
     * Backing list handed by reference to the adapter; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps reading the same list object.
     */
    private var timerData = arrayListOf<TimerBean>()
    private lateinit var timerScheduleAdapter: TimerScheduleAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val topLayout: RelativeLayout = requireView().findViewById(R.id.topLayout)
        marginStateBarHeight(topLayout)

        //初始化adapter
        timerScheduleAdapter =
            TimerScheduleAdapter(requireContext(), timerData)

        // A switched task is stored with the cloud; TimerSwitch's open is true for off.
        timerScheduleAdapter.recyclerViewItemListener = object : RecyclerViewItemListener<TimerBean> {
            override fun onItemMenuClick(tag: String, position: Int, value: TimerBean) {
                // The tag tells which menu item was tapped: "close" gives true and any other tag
                // gives false, while the third argument is always 0 here. The token read with !!
                // must already be stored, otherwise this throws NullPointerException.
                val switch = TimerSwitch(value.timerId, tag == "close", 0)
                enqueueCall(RetrofitUtils.sceneApi.timerSwitch(SPUtils.getInstance().getString("user_token")!!, switch), "switch")
            }
        }
        requireView().findViewById<RecyclerView>(R.id.timerList).adapter = timerScheduleAdapter
        requireView().findViewById<RecyclerView>(R.id.timerList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.timerList).addItemDecoration(
            VerticalParam(CommonUtils.dp2px(requireContext(), -16f))
        )

        requireView().findViewById<ImageButton>(R.id.filter).setOnClickListener(listener)
        requireView().findViewById<ImageButton>(R.id.timer).setOnClickListener(listener)

    }

    /**
     * Loading here rather than in onViewCreated refreshes the list each time the fragment returns
     * to the foreground, for example after TimerTabListActivity closes. onViewCreated has already
     * built the adapter by then.
     */
    override fun onResume() {
        super.onResume()
        //获取列表
        getTodaySchedule()
    }

    //获取定时记录
    private fun getTodaySchedule() {
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        // With no saved home no request is made, so the list keeps whatever it last showed.
        if (homeInfo != null) {
            enqueueCall(
                RetrofitUtils.sceneApi.todaySchedule(SPUtils.getInstance().getString("user_token")!!, homeInfo.homeId),
                "schedule"
            )
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "schedule" -> {

                // Clearing first means a null result from Gson leaves an empty list rather than
                // stale rows.
                timerData.clear()
                // The anonymous TypeToken subclass keeps the ArrayList<TimerBean> element type,
                // which erasure would otherwise lose, so Gson builds TimerBean objects.
                val type =
                    object : TypeToken<ArrayList<TimerBean>>() {}.type
                val arrayList: ArrayList<TimerBean>? = gson.fromJson(data, type)
                if (arrayList != null) {
                    timerData.addAll(arrayList)
                }

                // The whole list was replaced, so every row is rebound.
                timerScheduleAdapter.notifyDataSetChanged()

                // An empty result sets the loading view to state 2 and hides the divider line; any
                // rows give state 3 and show it.
                if (timerData.isEmpty()) {
                    requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
                    requireView().findViewById<View>(R.id.line).visibility = View.GONE
                } else {
                    requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                    requireView().findViewById<View>(R.id.line).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Compares the clicked view's id with ids looked up in the current view; only the timer button
     * has an action.
     */
    private val listener: View.OnClickListener = View.OnClickListener {
        when (it.id) {

            requireView().findViewById<ImageButton>(R.id.filter).id -> {
            }

            requireView().findViewById<ImageButton>(R.id.timer).id -> {
                startActivity(Intent(requireContext(), TimerTabListActivity::class.java))
            }
        }
    }

}
