/*
 * Lists the home's automations in a grid and opens AutoSetActivity for one when its menu is
 * tapped. Each resume requests the list with the "star" filter. onApiResponseSuccess then refills
 * autoData and sets the loading view state from whether anything came back.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.AutoItem
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.ui.AutoSetActivity
import com.ixrario.smart.dev.ui.adapter.AutoGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.UnScrollGridView

class StoreAutoFragment : BaseFragment() {

    /**
     * Shared with autoGridAdapter, which renders it. It changes only in onApiResponseSuccess,
     * followed by notifyDataSetChanged.
     */
    private val autoData = arrayListOf<AutoItem>()
    private lateinit var autoGridAdapter: AutoGridAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_store_auto, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        autoGridAdapter = AutoGridAdapter(requireContext(), autoData)
        requireView().findViewById<UnScrollGridView>(R.id.autoList).adapter = autoGridAdapter
        autoGridAdapter.listItemListener = object : ListItemListener<AutoItem> {
            override fun onItemMenuClick(tag: String, pos: Int, sceneDevice: AutoItem) {
                // Only the "menu" tag is handled; it passes the item's id to AutoSetActivity under
                // the "extra" key.
                when (tag) {
                    "menu" -> startActivity(
                        Intent(
                            requireContext(),
                            AutoSetActivity::class.java
                        ).putExtra("extra", sceneDevice.id)
                    )

                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetched again on every resume, including when coming back from AutoSetActivity.
        getSceneList()
    }

    private fun getSceneList() {
        var homeInfo =
            SPUtils.getInstance().getJsonInfo<HomeBean>("home_info", HomeBean::class.java)
        // Without a stored "home_info" no request is made and the loading view keeps its current
        // state.
        if (homeInfo != null) {
            // Room id is always 0 here and the third request field is always "star".
            enqueueCall(
                RetrofitUtils.sceneApi.autoList(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneReq(homeInfo.homeId, 0, "star")
                ), "list"
            )
        }
    }

    override fun onApiResponseSuccess(tag: String?, response: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                autoData.clear()
                // A null parse result leaves autoData empty, which gives loading state 2; any item
                // gives state 3.
                with(gson.fromJson<ArrayList<AutoItem>>(response, object : TypeToken<ArrayList<AutoItem>>() {}.type)) {
                    if (this != null) autoData.addAll(this)
                }
                autoGridAdapter.notifyDataSetChanged()
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(
                        if (autoData.isEmpty()) {
                            2
                        } else {
                            3
                        }
                    )
            }

        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Only the loading state changes on error; autoData and the grid keep the items
                // from the last successful load.
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
            }
        }
    }
}
