/*
 * Lists one room's automations in a grid and opens screens to add or edit them. The room arrives
 * as a Parcelable under "room". onViewCreated wires a GridView adapter over autoData and sets the
 * click handlers. Each onResume requests the list through sceneApi.autoList with the saved user
 * token, under the tag "list". The result comes back to onApiResponseSuccess or
 * onApiResponseError, which refill autoData and set the LoadingView state.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.AutoItem
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.ui.AutoAddActivity
import com.ixrario.smart.dev.ui.AutoSetActivity
import com.ixrario.smart.dev.ui.adapter.AutoGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class RoomAutoFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(room: RoomBean): RoomAutoFragment {
            val fragment = RoomAutoFragment()
            val bundle = Bundle()
            bundle.putParcelable("room", room)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var room: RoomBean
    /**
     * The adapter holds this one list. It is cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new items.
     */
    private val autoData = arrayListOf<AutoItem>()

    private lateinit var autoGridAdapter: AutoGridAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_room_auto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the arguments or the "room" entry are missing.
        room = arguments?.getParcelable("room")!!

        autoGridAdapter = AutoGridAdapter(requireContext(), autoData)
        requireView().findViewById<GridView>(R.id.autoList).adapter = autoGridAdapter
        autoGridAdapter.listItemListener = object : ListItemListener<AutoItem> {
            // Only the "menu" tag is handled: it opens the edit screen with the automation's id as
            // "extra". Any other tag does nothing.
            override fun onItemMenuClick(tag: String, position: Int, value: AutoItem) {
                when (tag) {
                    "menu" -> {
                        startActivity(
                            Intent(requireContext(), AutoSetActivity::class.java)
                                .putExtra("extra", value.id)
                        )
                    }
                }
            }

        }
        //add自动化
        requireView().findViewById<Button>(R.id.addAuto).setOnClickListener(object :
            View.OnClickListener {
            // The whole room is passed to the add screen as "extra".
            override fun onClick(view: View?) {
                startActivity(
                    Intent(requireContext(), AutoAddActivity::class.java)
                        .putExtra("extra", room)
                )
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume means additions or edits made in the opened screens show up on
        // return.
        getSceneList()
    }

    private fun getSceneList() {
        val roomId = room.roomId
        val homeId = room.homeId
        val sceneReq = SceneReq(homeId, roomId, "")
        val sceneApi = RetrofitUtils.sceneApi
        // If no token is saved, the !! throws before any request is made.
        val userToken = SPUtils.getInstance().getString("user_token")!!
        // The tag "list" routes the response to the matching branches in the two callbacks below.
        enqueueCall(sceneApi.autoList(userToken, sceneReq), "list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Clearing before parsing means a null parse result leaves the grid empty rather
                // than showing stale items.
                autoData.clear()
                val type = object : TypeToken<ArrayList<AutoItem>>() {}.type
                val list = gson.fromJson<ArrayList<AutoItem>>(data, type)
                if (list != null) {
                    autoData.addAll(list)
                }
                autoGridAdapter.notifyDataSetChanged()
                // An empty result sets LoadingView state 2, and one or more items set state 3.
                if (autoData.isEmpty()) {
                    requireView().findViewById<LoadingView>(R.id.loadingView)
                        .setLoadingState(2)
                } else {
                    requireView().findViewById<LoadingView>(R.id.loadingView)
                        .setLoadingState(3)
                }
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // On failure, autoData and the grid keep their previous items, and only the
                // loading view changes, to state 4.
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(4)
            }
        }
    }

}
