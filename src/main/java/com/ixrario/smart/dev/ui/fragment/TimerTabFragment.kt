/*
 * Shows one tab of the timer list. The tab index passed through newInstance is sent as the
 * schedule type for the saved home, and the reply fills the list. The request is made once, when
 * the view is created, under the tag "schedule". onApiResponseSuccess parses the reply into
 * timerData, which the adapter shares, and picks the loading view state by whether any rows came
 * back.
 */
package com.ixrario.smart.dev.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.TimerReq
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.api.response.TimerInfo
import com.ixrario.smart.dev.ui.adapter.TimerTabAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.LoadingView

class TimerTabFragment : BaseFragment() {

    private var timerData = arrayListOf<TimerInfo>()
    private lateinit var timerTabAdapter: TimerTabAdapter

    companion object {

        @JvmStatic
        fun newInstance(index: Int): TimerTabFragment {
            val fragment = TimerTabFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timer_tab, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //获取当前传递的tab
        val index: Int = arguments?.getInt("index", 0)!!
        // Starts in state 2, the same state used for an empty result, until the reply arrives. The
        // index above reads 0 when the key is absent; the !! throws only when the fragment has no
        // arguments at all.
        requireView().findViewById<LoadingView>(R.id.loadingView)
            .setLoadingState(2)

        //初始化adapter
        timerTabAdapter = TimerTabAdapter(requireContext(), timerData)

        requireView().findViewById<RecyclerView>(R.id.timerList).adapter = timerTabAdapter
        requireView().findViewById<RecyclerView>(R.id.timerList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // Requested only here, so unlike TimeFragment this list is not reloaded on resume.
        getSchedule(index)
    }


    private fun getSchedule(type: Int) {
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeInfo::class.java)
        // Without a saved home no request goes out and the loading view stays in state 2.
        if (homeInfo != null) {
            enqueueCall(
                RetrofitUtils.sceneApi.getSchedule(SPUtils.getInstance().getString("user_token")!!, TimerReq(homeInfo.homeId, type)),
                "schedule"
            )
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "schedule" -> {

                // Logs the raw response body before parsing.
                LogUtils.error(data.toString())

                // Cleared before parsing, so a null Gson result yields an empty list and state 2.
                timerData.clear()
                // The TypeToken keeps the TimerInfo element type for Gson despite erasure.
                val type =
                    object : TypeToken<ArrayList<TimerInfo>>() {}.type
                val arrayList: ArrayList<TimerInfo>? = gson.fromJson(data, type)
                if (arrayList != null) {
                    timerData.addAll(arrayList)
                }

                timerTabAdapter.notifyDataSetChanged()

                if (timerData.isEmpty()) {
                    requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
                } else {
                    requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                }

            }
        }
    }


}
