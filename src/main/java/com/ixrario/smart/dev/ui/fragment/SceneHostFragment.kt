/*
 * Shows a home's scenes in a grid, filtered by a room picked from a floor list on the left or by
 * the "all" button, and lets the user run, open or delete scenes. Each resume asks the server for
 * the scene list. A successful reply replaces the home's rows in the local greenDAO cache, and
 * both success and failure end in loadCache, which rebuilds sceneData from that cache. sceneData
 * is one list shared by the normal and the edit grid adapters, so switching between them copies
 * nothing. Running a scene goes through the hosting SceneListActivity's UDP sender when isIntra is
 * true, otherwise through a Retrofit call.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.CacheSceneItemDao
import com.ixrario.smart.db.entity.CacheSceneItem
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneDel
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SceneSubOpera
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.SceneListActivity
import com.ixrario.smart.dev.ui.SceneSetActivity
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.SceneGridAdapter
import com.ixrario.smart.dev.ui.adapter.SceneGridEditAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView

import java.util.ArrayList

import org.greenrobot.greendao.query.DeleteQuery

/**
 * Server replies come back through onApiResponseSuccess and onApiResponseError, keyed by the tag
 * passed to enqueueCall: "list", "delete" or "execute".
 */
class SceneHostFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scene_host, container, false)
    }

    private lateinit var cacheSceneItemDao: CacheSceneItemDao
    private lateinit var sceneGridAdapter: SceneGridAdapter
    private lateinit var sceneGridEditAdapter: SceneGridEditAdapter
    private lateinit var leftFloorAdapter: LeftFloorAdapter
    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * Backs both grid adapters; loadCache clears and refills it in place and then notifies both,
     * so the adapters keep seeing the same list.
     */
    private val sceneData: ArrayList<CacheSceneItem> = ArrayList()

    private lateinit var sceneVModel: SceneVModel

    /**
     * Radio button of the currently picked room, kept so it can be unchecked when another room or
     * "all" is picked; null while "all" is active.
     */
    private var selectView: RadioButton? = null


    private val floorData = ArrayList<FloorRoom>()
    /**
     * Room filter for loadCache; null means every scene of the home.
     */
    private var nowRoom: RoomEntity? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cacheSceneItemDao = DbManager.getDaoSession(requireContext()).cacheSceneItemDao
        sceneVModel = ViewModelProvider(requireActivity()).get(SceneVModel::class.java)
        // "home_info" must already be stored in SPUtils; a null result makes this cast throw.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao
        sceneGridAdapter = SceneGridAdapter(requireContext(), sceneData)
        sceneGridEditAdapter = SceneGridEditAdapter(requireContext(), sceneData)
        // The grid starts in normal mode; the edit adapter is attached only by the edit button.
        requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
        leftFloorAdapter= LeftFloorAdapter(requireContext(),floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter=leftFloorAdapter
        addViewListener()
        // Rooms come from the local database only; scenes are fetched later in onResume.
        getRoomData()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from SceneSetActivity shows edited scenes.
        refreshSceneList()
    }

    private fun addViewListener(){
        requireView().findViewById<TextView>(R.id.listEdit).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDone).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDel).setOnClickListener(listener)
        // Checking "all" drops the room filter. Unchecking it from code, as the room listener
        // does, passes isChecked false and does nothing.
        requireView().findViewById<RadioButton>(R.id.allDevices)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked){
                    selectView?.isChecked=false
                    selectView=null
                    nowRoom = null
                    loadCache()
                }
            }
        // Rooms behave as one radio group across list rows: the previous room's button and "all"
        // are unchecked by hand before filtering by the new room.
        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                selectView?.isChecked=false
                selectView=radio
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked=false
                nowRoom = room
                loadCache()
            }
        }

        sceneGridAdapter.listItemListener = object : ListItemListener<CacheSceneItem> {
            override fun onItemMenuClick(tag: String, position: Int, value: CacheSceneItem) {
                when (tag) {
                    "menu" -> {
                        // Opens the scene editor only when checkUserRole() passes, with the scene
                        // id under "extra"; a null sceneId throws here.
                        if (checkUserRole())startActivity(Intent(requireContext(),SceneSetActivity::class.java).putExtra("extra", value.sceneId!!))
                    }
                    "execute" -> {
                        sceneControl(value)
                    }
                    else -> Unit
                }
            }
        }
    }
    /**
     * The host activity must be a SceneListActivity, or the cast throws. Type 9 scenes also send
     * addr and channel ("udp_scene_panel", or "panel" in SceneExecute); other types send the scene
     * id alone, plus the home id over HTTP.
     */
    fun sceneControl(param: CacheSceneItem){
        val sceneActivity = activity as SceneListActivity
        if (sceneActivity.isIntra) {
            if (param.type == 9) {
                // LinkedHashMap keeps the keys in insertion order in the JSON.
                val args: MutableMap<String, Any?> = LinkedHashMap()
                args["sceneId"] = param.sceneId
                args["addr"] = param.addr
                args["channel"] = param.channel
                val json = gson.toJson(args)
                sceneActivity.sendSceneControl("udp_scene_panel", json)
            } else {//udp_scene_host
                val args: MutableMap<String, Any?> = LinkedHashMap()
                args["sceneId"] = param.sceneId
                val json = gson.toJson(args)
                sceneActivity.sendSceneControl("udp_scene_host", json)
            }
        } else {
            if (param.type == 9) {
                enqueueCall(
                    RetrofitUtils.sceneApi.executePanelScene(
                        SPUtils.getInstance().getString("user_token")!!,
                        SceneExecute(
                            param.sceneId!!,
                            param.homeId!!,
                            param.addr,
                            param.channel,
                            "panel"
                        )
                    ), "execute"
                )
            } else {
                enqueueCall(
                    RetrofitUtils.sceneApi.executeScene(
                        SPUtils.getInstance().getString("user_token")!!,
                        SceneDel(param.sceneId!!, param.homeId!!)
                    ), "execute"
                )
            }
        }
    }
    /**
     * Edit mode swaps the grid to the edit adapter and shows the delete/done menu; done swaps
     * back.
     */
    private val listener = View.OnClickListener { v ->
        when (v.id) {
            R.id.listEdit -> {
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                // Both adapters read the same sceneData, so the swap shows the same scenes without
                // reloading.
                requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridEditAdapter
            }
            R.id.listDone -> {
                // Selections are dropped on leaving edit mode so a later delete cannot act on
                // stale picks.
                sceneGridEditAdapter.selectSet.clear()
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
            }
            R.id.listDel -> {
                // With nothing selected, a toast asks the user to pick scenes and no dialog opens.
                if (sceneGridEditAdapter.selectSet.isNotEmpty()) {
                    ConfirmDialog(
                        requireContext(),
                        "是否删除选中场景？",
                        object : DialogConfirmListener {
                            override fun onDialogConfirm(result: Boolean, value: Any?) {
                                if (result) {
                                    // Deletes every selected scene in one request; success (tag
                                    // "delete") triggers refreshSceneList, which clears the
                                    // selection and reloads.
                                    enqueueCall(
                                        RetrofitUtils.sceneApi.deleteSceneSub(
                                            SPUtils.getInstance().getString("user_token")!!,
                                            SceneSubOpera(
                                                sceneGridEditAdapter.selectSet, homeInfo.homeId
                                            )
                                        ), "delete"
                                    )
                                }
                            }
                        }
                    ).show()
                } else {
                    toast("请选择场景")
                }
            }
        }
    }

    private fun getRoomData() {
        floorData.clear()
        // Replaces rather than appends, so calling it again leaves no duplicate floors.
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun refreshSceneList() {
        // Posts the current filter before the request so observers of SceneVModel see it even if
        // the call fails.
        sceneVModel.nowRoom.postValue(nowRoom)
        enqueueCall(
            RetrofitUtils.sceneApi.sceneList(
                SPUtils.getInstance().getString("user_token")!!,
                SceneReq(homeInfo.homeId, 0, "")
            ), "list"
        )
    }


    override fun onApiResponseSuccess(
        tag: String?,
        data: JsonElement?,
        code: Int,
        msg: String?
    ) {
        when (tag) {
            "list" -> {
                // The server list may drop selected scenes, so selections are reset on each
                // reload.
                sceneGridEditAdapter.selectSet.clear()
                val fromJson =
                    gson.fromJson<ArrayList<SceneItem>>(
                        data,
                        object : TypeToken<ArrayList<SceneItem>>() {}.type
                    )
                // A null body skips saveCache and leaves the old cache in place; the grid still
                // reloads from it.
                fromJson?.let { saveCache(it) }
                loadCache()
            }
            "delete" -> {
                toast(msg)
                refreshSceneList()
            }
            "execute" -> {
                toast(msg)
            }
        }
    }

    /**
     * If the list request fails, the grid shows whatever the cache last held; errors for "delete"
     * and "execute" are not handled here.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                loadCache()
            }
        }
    }

    /**
     * Replaces all cached scenes of the current home, not just of the picked room, with the
     * server's list. Example: 5 cached rows for the home and a reply of 3 scenes leave 3 rows. The
     * delete runs as one SQL statement; saveInTx then writes the new rows in a single transaction.
     */
    private fun saveCache(scenes: List<SceneItem>): List<CacheSceneItem> {
        val deleteBuilder: DeleteQuery<CacheSceneItem> =
            cacheSceneItemDao.queryBuilder().where(
                CacheSceneItemDao.Properties.HomeId.eq(homeInfo.homeId)
            ).buildDelete()
        deleteBuilder.executeDeleteWithoutDetachingEntities()
        val cacheUserItemList = ArrayList<CacheSceneItem>()
        scenes.forEach {
            cacheUserItemList.add(
                CacheSceneItem(
                    it.id, it.homeId, it.roomId, it.roomPath,
                    it.name, it.imageIcon, it.addr, it.channel, it.type
                )
            )
        }
        cacheSceneItemDao.saveInTx(cacheUserItemList)
        return cacheUserItemList
    }

    /**
     * Filters by home only when nowRoom is null, otherwise by home and room. Example: with 6
     * cached scenes in the home, 2 of them in the picked room, the grid shows 2; choosing "all"
     * shows 6.
     */
    private fun loadCache() {
        sceneVModel.nowRoom.postValue(nowRoom)
        sceneData.clear()
        val queryBuilder = cacheSceneItemDao.queryBuilder()
        if (nowRoom == null) {
            queryBuilder.where(
                CacheSceneItemDao.Properties.HomeId.eq(homeInfo.homeId)
            )
        } else {
            queryBuilder.where(
                CacheSceneItemDao.Properties.HomeId.eq(
                    homeInfo.homeId
                ), CacheSceneItemDao.Properties.RoomId.eq(nowRoom!!.roomId)
            )
        }
        sceneData.addAll(queryBuilder.list())
        sceneGridAdapter.notifyDataSetChanged()
        sceneGridEditAdapter.notifyDataSetChanged()
        // An empty result puts the loading view in its empty state (2); any scenes put it in state
        // 3.
        requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (sceneData.isEmpty()) 2 else 3)
    }
}
