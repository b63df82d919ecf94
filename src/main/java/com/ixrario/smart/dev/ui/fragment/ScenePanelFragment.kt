/*
 * Shows the panel key scenes of the home saved in preferences as a grid, with a left-hand floor
 * and room list that filters it. Each resume asks the server for the home's full scene list under
 * the tag "list". A successful reply replaces that home's rows in the local cache, and loadCache
 * then reads the rows back, filtered by nowRoom. A failed reply just shows the cached rows. Every
 * network call goes through enqueueCall with a tag, and onApiResponseSuccess routes the reply by
 * that tag. Both grid adapters share sceneData, and the grid switches between them when edit mode
 * is entered or left.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.CachePanelKeySceneDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.CachePanelKeyScene
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.PanelKeyScene
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SceneSubOpera
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.PanelConfigActivity
import com.ixrario.smart.dev.ui.SceneListActivity
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.ScenePanelAdapter
import com.ixrario.smart.dev.ui.adapter.ScenePanelEditAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class ScenePanelFragment : BaseFragment() {

    /**
     * Both grid adapters are built over this same list, so it is always cleared and refilled in
     * place and then the adapters are notified.
     */
    private val sceneData: ArrayList<CachePanelKeyScene> = ArrayList()
    private val floorData: ArrayList<FloorRoom> = ArrayList()

    private lateinit var cachePanelKeySceneDao: CachePanelKeySceneDao
    private lateinit var sceneVModel: SceneVModel

    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao

    private lateinit var sceneGridAdapter: ScenePanelAdapter
    private lateinit var sceneGridEditAdapter: ScenePanelEditAdapter

    private lateinit var leftFloorAdapter: LeftFloorAdapter
    /**
     * Radio button of the room currently picked in the left list, kept so it can be unchecked by
     * hand when another room or allDevices is picked; it is null while allDevices is the choice.
     */
    private var selectView: RadioButton? = null
    /**
     * A null value means the whole home is shown; otherwise loadCache narrows rows to this room's
     * roomId.
     */
    private var nowRoom: RoomEntity? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scene_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cachePanelKeySceneDao = DbManager.getDaoSession(requireContext()).cachePanelKeySceneDao
        sceneVModel = ViewModelProvider(requireActivity())[SceneVModel::class.java]
        // The !! means the fragment fails here with an exception if no "home_info" entry can be
        // read from preferences.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao

        // The grid starts with the normal adapter; the edit adapter only replaces it after
        // listEdit is clicked.
        sceneGridAdapter = ScenePanelAdapter(requireContext(), sceneData)
        sceneGridEditAdapter = ScenePanelEditAdapter(requireContext(), sceneData)
        requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter

        leftFloorAdapter = LeftFloorAdapter(requireContext(), floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter

        addViewListener()
        // Scenes are not loaded here; onResume runs after view creation and starts the first
        // refresh.
        getRoomData()
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume picks up changes made elsewhere, such as in
        // PanelConfigActivity opened by the "panel" reply.
        refreshSceneList()
    }

    private fun addViewListener() {
        requireView().findViewById<TextView>(R.id.listEdit).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDone).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listShow).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listHide).setOnClickListener(listener)

        requireView().findViewById<RadioButton>(R.id.allDevices)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, z: Boolean) {
                    if (z) {
                        // The previously picked room radio is unchecked here so that only one
                        // choice appears checked.
                        selectView?.isChecked = false
                        selectView = null
                        nowRoom = null
                        loadCache()
                    }
                }
            })

        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                selectView?.isChecked = false
                selectView = radio
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked = false
                nowRoom = room
                loadCache()
            }
        }

        sceneGridAdapter.listItemListener = object :
            ListItemListener<CachePanelKeyScene> {
            override fun onItemMenuClick(
                tag: String, position: Int, value: CachePanelKeyScene
            ) {
                // Tags come from the grid adapter: "execute" runs the scene, "hide" and "show"
                // change one key and then refetch through the "state" reply, and "menu" fetches
                // panel info and opens it through the "panel" reply.
                when (tag) {
                    "execute" -> {
                        sceneControl(value)
                    }
                    "hide" -> {
                        enqueueCall(
                            RetrofitUtils.debugApi.hideKeyScene(
                                SPUtils.getInstance().getString("user_token")!!, value.panelKeyId
                            ), "state"
                        )
                    }
                    "show" -> {
                        enqueueCall(
                            RetrofitUtils.debugApi.showKeyScene(
                                SPUtils.getInstance().getString("user_token")!!, value.panelKeyId
                            ), "state"
                        )
                    }
                    "menu" -> {
                        enqueueCall(
                            RetrofitUtils.debugApi.getPanelInfo(
                                SPUtils.getInstance().getString("user_token")!!, value.panelId
                            ), "panel"
                        )
                    }
                }
            }
        }
    }

    // On the local network the scene is triggered through the activity's UDP channel, otherwise through the server
    fun sceneControl(param: CachePanelKeyScene) {
        // The cast means this fragment only works inside SceneListActivity; any other host throws
        // ClassCastException.
        if ((activity as SceneListActivity).isIntra) {
            (activity as SceneListActivity).sendSceneControl(
                "udp_scene_panel", gson.toJson(
                    mapOf<String, Any?>(
                        "sceneId" to param.panelKeyId,
                        "addr" to param.addr,
                        "channel" to param.keyChannel
                    )
                )
            )
        } else {
            // The "execute" tag has no case of its own in onApiResponseSuccess, so success only
            // shows the server message and the list is not refetched.
            enqueueCall(
                RetrofitUtils.sceneApi.executePanelScene(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneExecute(
                        param.panelKeyId, param.homeId, param.addr, param.keyChannel, "panel"
                    )
                ), "execute"
            )
        }
    }

    private fun getRoomData() {
        floorData.clear()
        // The left list comes from the local room table for the current home, not from the server,
        // and is built once per view creation.
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun refreshSceneList() {
        // nowRoom is posted before the request so that SceneVModel observers see the current
        // choice; postValue delivers it later on the main thread.
        sceneVModel.nowRoom.postValue(nowRoom)
        // The request does not use nowRoom; filtering by room happens only locally in loadCache.
        enqueueCall(
            RetrofitUtils.debugApi.getPanelKeyScenes(
                SPUtils.getInstance().getString("user_token")!!, SceneReq(homeInfo.homeId, 0L, "")
            ), "list"
        )
    }

    override fun onApiResponseSuccess(tag: String?, json: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // A TypeToken is needed because the generic element type of ArrayList is erased at
                // runtime and Gson could not otherwise build PanelKeyScene items.
                val type = object : TypeToken<ArrayList<PanelKeyScene>>() {}.type
                val sceneList = gson.fromJson<ArrayList<PanelKeyScene>?>(json, type)
                // A null parse result skips saveCache, so the old cache stays, but loadCache still
                // runs and shows it.
                sceneList?.let { saveCache(it) }
                loadCache()
                return
            }
            "state", "sub" -> {
                toast(msg)
                refreshSceneList()
                return
            }
            "panel" -> {
                val panelItem = gson.fromJson(json, KeyPanelItem::class.java)
                startActivity(
                    Intent(requireContext(), PanelConfigActivity::class.java).putExtra(
                        "extra", panelItem
                    )
                )
                return
            }
        }
        // Tags without their own case, including "execute", end here with only a toast.
        toast(msg)
    }

    /**
     * Only a failed "list" call is handled here: the grid falls back to whatever the cache holds
     * for the home.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> loadCache()
        }
    }

    /**
     * The home's cache is replaced, not merged: all its rows are deleted, then the server rows are
     * saved. For example, five cached rows and a reply of three leave exactly those three.
     */
    private fun saveCache(scenes: List<PanelKeyScene>): List<CachePanelKeyScene> {
        cachePanelKeySceneDao.queryBuilder()
            .where(CachePanelKeySceneDao.Properties.HomeId.eq(homeInfo.homeId)).buildDelete()
            .executeDeleteWithoutDetachingEntities()
        val list: MutableList<CachePanelKeyScene> = ArrayList()
        for (scene in scenes) {
            // Fields are copied one to one from the server item into the cache entity.
            val cache = CachePanelKeyScene(
                scene.panelKeyId,
                scene.homeId,
                scene.panelId,
                scene.roomId,
                scene.panelName,
                scene.addr,
                scene.keyName,
                scene.keyChannel,
                scene.type,
                scene.typeName,
                scene.configType,
                scene.state
            )
            list.add(cache)
        }
        cachePanelKeySceneDao.saveInTx(list)
        return list
    }

    /**
     * Every selection change and every list reply ends here, so the grid always shows database
     * rows rather than the raw server reply.
     */
    private fun loadCache() {
        sceneVModel.nowRoom.postValue(nowRoom)
        sceneData.clear()
        val queryBuilder = cachePanelKeySceneDao.queryBuilder()
        // With no room chosen only homeId filters; with a room, both conditions passed to where
        // are combined, so rows must match home and room.
        if (nowRoom == null) {
            queryBuilder.where(CachePanelKeySceneDao.Properties.HomeId.eq(homeInfo.homeId))
        } else {
            queryBuilder.where(
                CachePanelKeySceneDao.Properties.HomeId.eq(homeInfo.homeId),
                CachePanelKeySceneDao.Properties.RoomId.eq(nowRoom!!.roomId)
            )
        }
        // list() runs the query on the calling thread and returns all matching rows at once.
        sceneData.addAll(queryBuilder.list())
        sceneGridAdapter.notifyDataSetChanged()
        // Both adapters are notified because either one may be attached to the grid at this
        // moment.
        sceneGridEditAdapter.notifyDataSetChanged()
        // The loading view takes one state when no rows matched and another when rows exist.
        requireView().findViewById<LoadingView>(R.id.loadingView)
            .setLoadingState(if (sceneData.isEmpty()) 2 else 3)
    }

    /**
     * The listener is shared by the four menu buttons and told apart by view id.
     */
    private val listener: View.OnClickListener by lazy {
        object : View.OnClickListener {
            override fun onClick(view: View?) {
                when (view?.id) {
                    R.id.listDone -> {
                        // Leaving edit mode empties the selection, so the next edit starts with
                        // nothing picked.
                        sceneGridEditAdapter.selectSet.clear()
                        requireView().findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                        // Putting the normal adapter back is what switches the grid out of edit
                        // mode.
                        requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
                    }
                    R.id.listEdit -> {
                        requireView().findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                        requireView().findViewById<GridView>(R.id.gridView).adapter =
                            sceneGridEditAdapter
                    }
                    R.id.listShow -> {
                        // With nothing selected the click does nothing, and no request is sent.
                        if (sceneGridEditAdapter.selectSet.isEmpty()) {
                            return
                        }
                        // The whole selection goes in one request; the "sub" reply refetches the
                        // list, but the selection stays until Done is clicked.
                        enqueueCall(
                            RetrofitUtils.debugApi.showKeySceneSub(
                                SPUtils.getInstance().getString("user_token")!!,
                                SceneSubOpera(sceneGridEditAdapter.selectSet, homeInfo.homeId)
                            ), "sub"
                        )
                    }
                    R.id.listHide -> {
                        // Same guard as for show: an empty selection sends no request.
                        if (sceneGridEditAdapter.selectSet.isEmpty()) {
                            return
                        }
                        // Hiding uses the same selection and the same "sub" reply handling as
                        // showing.
                        enqueueCall(
                            RetrofitUtils.debugApi.hideKeySceneSub(
                                SPUtils.getInstance().getString("user_token")!!,
                                SceneSubOpera(sceneGridEditAdapter.selectSet, homeInfo.homeId)
                            ), "sub"
                        )
                    }
                }
            }
        }
    }
}
