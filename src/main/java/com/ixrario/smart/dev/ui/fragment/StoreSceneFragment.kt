/*
 * Shows the current home's scenes in a non-scrolling grid and reloads them from the server on each
 * resume. getSceneList reads the stored home and user token, then enqueues a sceneList call tagged
 * "list". Its outcome arrives with that tag in onApiResponseSuccess or onApiResponseError, which
 * refill the shared sceneData list and set the LoadingView state. Tapping a scene's menu opens
 * SceneSetActivity with that scene's id.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.ui.SceneSetActivity
import com.ixrario.smart.dev.ui.adapter.SceneGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.UnScrollGridView

import java.util.ArrayList

class StoreSceneFragment : BaseFragment() {

    /**
     * Handed to SceneGridAdapter by reference, so the list is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val sceneData = ArrayList<CacheSceneItem>()
    private lateinit var sceneGridAdapter: SceneGridAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_store_scene, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sceneGridAdapter = SceneGridAdapter(
            requireContext(),
            sceneData
        )
        lateinit var listener: ListItemListener<CacheSceneItem>
        listener = object : ListItemListener<CacheSceneItem> {
            override fun onItemMenuClick(
                tag: String,
                position: Int,
                value: CacheSceneItem
            ) {
                // Only the "menu" tag is handled; any other tag from the adapter is ignored.
                when (tag) {
                    "menu" -> {
                        startActivity(
                            Intent(
                                requireContext(),
                                SceneSetActivity::class.java
                            ).putExtra("extra", value.sceneId)
                        )
                    }
                }
            }
        }
        sceneGridAdapter.listItemListener = listener
        requireView().findViewById<UnScrollGridView>(R.id.sceneList).adapter =
            sceneGridAdapter
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so scenes edited in SceneSetActivity appear when the user
        // returns.
        getSceneList()
    }

    private fun getSceneList() {
        //加载场景列表
        val homeInfo = SPUtils.getInstance().getJsonInfo(
            "home_info",
            HomeBean::class.java
        )

        // Without a stored home no request is sent, and the loading view keeps its previous state.
        if (homeInfo != null) {
            val call = RetrofitUtils.sceneApi.sceneList(
                SPUtils.getInstance().getString("user_token")!!,
                SceneReq(homeInfo.homeId, 0L, "star")
            )
            enqueueCall(call, "list")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {

        when (tag) {
            "list" -> {
                // Cleared before parsing, so a refresh replaces the old scenes instead of
                // appending duplicates.
                sceneData.clear()

                val type = object : TypeToken<ArrayList<SceneItem?>?>() {}.type
                val array = gson.fromJson<ArrayList<SceneItem>>(
                    data, type
                )
                // Gson returns null for a null or JSON-null body, and then the list stays empty.
                // Each SceneItem is copied field by field into a CacheSceneItem, the type the
                // adapter displays.
                array?.forEach { sceneData.add(CacheSceneItem(it.id, it.homeId, it.roomId, it.roomPath, it.name, it.imageIcon, it.addr, it.channel, it.type)) }

                sceneGridAdapter.notifyDataSetChanged()

                // State 2 is set when no scenes arrived and 3 when at least one did; for example,
                // a reply with 4 scenes gives 3.
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(
                    if (sceneData.isEmpty()) {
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
                // A failed "list" call sets state 4 and leaves the previous grid contents in
                // place.
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(
                    4
                )
            }
        }
    }
}
