/*
 * Lists the scenes of one room in a grid, with a button to add a scene and per-item menus that
 * open a scene's settings. The room comes from the "room" Parcelable argument written by
 * newInstance and supplies homeId and roomId for each request. Requests are sent only from
 * onResume. The reply, tagged "list", lands in onApiResponseSuccess or onApiResponseError, and
 * both rebuild sceneData in place and redraw the adapter that shares it. Server SceneItem objects
 * are converted to CacheSceneItem before display.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.ui.SceneAddActivity
import com.ixrario.smart.dev.ui.SceneSetActivity
import com.ixrario.smart.dev.ui.adapter.SceneGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class RoomSceneFragment : BaseFragment() {

    /**
     * Shared by reference with SceneGridAdapter and refilled in place, so notifyDataSetChanged
     * shows the new rows.
     */
    private val sceneData = ArrayList<CacheSceneItem>()
    private lateinit var room : RoomBean
    private lateinit var sceneGridAdapter: SceneGridAdapter

    companion object {
        @JvmStatic
        fun newInstance(room:RoomBean):RoomSceneFragment{
            val fragment = RoomSceneFragment()
            val args = Bundle()
            args.putParcelable("room",room)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_room_scene, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not built through newInstance, because the "room" argument
        // would then be missing.
        room = (arguments?.getParcelable("room"))!!
        sceneGridAdapter = SceneGridAdapter(requireContext(), sceneData)
        requireView().findViewById<GridView>(R.id.sceneList).adapter = sceneGridAdapter
        sceneGridAdapter.listItemListener = object : ListItemListener<CacheSceneItem>{
            override fun onItemMenuClick(tag: String, position: Int, value: CacheSceneItem) {
                when(tag){
                    "menu" ->{
                        // The settings screen receives only the item's sceneId as "extra", not the
                        // whole item.
                        startActivity(
                            Intent(requireContext(), SceneSetActivity::class.java)
                            .putExtra("extra",value.sceneId))
                    }
                }
            }
        }
        requireView().findViewById<Button>(R.id.addScene).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Unlike the menu path, the whole RoomBean goes along as "extra".
                startActivity(Intent(requireContext(), SceneAddActivity::class.java)
                    .putExtra("extra",room))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated, so room and sceneGridAdapter are already set; it also reloads
        // each time this fragment resumes after the add or settings screens close.
        getSceneList()
    }

    private fun getSceneList(){
        val req = SceneReq(room.homeId, room.roomId, "")
        val api = RetrofitUtils.sceneApi
            .sceneList(SPUtils.getInstance().getString("user_token")!!,req)
        enqueueCall(api,"list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "list" ->{
                // Cleared before parsing, so a null result leaves an empty grid instead of stale
                // rows.
                sceneData.clear()
                val typeToken = object : TypeToken<ArrayList<SceneItem>>(){}.type
                val array = gson.fromJson<ArrayList<SceneItem>>(data,typeToken)
                // Copies nine fields of each SceneItem positionally into a CacheSceneItem, so the
                // argument order must match that constructor's parameter order.
                array?.forEach { sceneData.add(CacheSceneItem(it.id, it.homeId, it.roomId, it.roomPath, it.name, it.imageIcon, it.addr, it.channel, it.type)) }
                sceneGridAdapter.notifyDataSetChanged()
                // One loading state for an empty list and a different one when at least one scene
                // exists.
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(if (sceneData.isEmpty()) 2 else 3)
            }
        }
    }

    /**
     * A failed load empties the grid and sets LoadingView to a third value, distinct from both
     * states used on success.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when(tag){
            "list" ->{
                sceneData.clear()
                sceneGridAdapter.notifyDataSetChanged()
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(4)
            }
        }
    }


}
