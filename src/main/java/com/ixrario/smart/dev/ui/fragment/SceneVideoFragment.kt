/*
 * Shows the smart scenes of the saved home in a grid, filtered by the room picked from a floor
 * list on the left. On each resume, refreshSceneList asks the API for the scene list. The "list"
 * reply replaces this home's rows in the local cache, and loadCache reads them back, filtered by
 * nowRoom, into sceneData, the list that both grid adapters display. Edit mode swaps the grid's
 * adapter so scenes can be picked for batch delete, show or hide. Every change reply shows a
 * message and starts a new refresh. A scene runs either through the host activity's UDP sender or
 * through the API.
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
import com.ixrario.smart.db.dao.CacheSmartSceneDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.CacheSmartScene
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneExecute
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SceneSubOpera
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.api.request.UpdateParam
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.SceneListActivity
import com.ixrario.smart.dev.ui.SceneVideoSetActivity
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.SmartSceneGridAdapter
import com.ixrario.smart.dev.ui.adapter.SmartSceneGridEditAdapter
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

class SceneVideoFragment : BaseFragment() {

    private lateinit var sceneVModel: SceneVModel
    private lateinit var cacheSmartSceneDao: CacheSmartSceneDao
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * The same list object goes to both grid adapters, and loadCache refills it in place and then
     * notifies both, so the two grids always show the same rows.
     */
    private val sceneData = ArrayList<CacheSmartScene>()
    private val floorData = ArrayList<FloorRoom>()
    /**
     * Null means no room filter, so the whole home's scenes are shown. A room pick sets it and
     * checking allDevices clears it.
     */
    private var nowRoom: RoomEntity? = null
    /**
     * Holds the radio button of the picked room, so it can be unchecked when another room or
     * allDevices is chosen. The radios sit in different list rows and are not grouped.
     */
    private var selectView: RadioButton? = null
    private lateinit var sceneGridAdapter: SmartSceneGridAdapter
    private lateinit var sceneGridEditAdapter: SmartSceneGridEditAdapter
    /**
     * Read from preferences under "home_info" in onViewCreated, and the !! throws if it is
     * missing. Its homeId scopes every cache query, cache delete and API request here.
     */
    private lateinit var homeInfo: HomeBean

    private lateinit var leftFloorAdapter: LeftFloorAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scene_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // DAOs, the view model, homeInfo and the adapters must all be set before addViewListener
        // and getRoomData run, because both read these lateinit fields.
        cacheSmartSceneDao = DbManager.getDaoSession(requireContext())!!.cacheSmartSceneDao
        sceneVModel = ViewModelProvider(requireActivity())[SceneVModel::class.java]
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(requireContext())!!.roomEntityDao
        sceneGridAdapter = SmartSceneGridAdapter(requireContext(), sceneData)
        sceneGridEditAdapter = SmartSceneGridEditAdapter(requireContext(), sceneData )
        requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
        leftFloorAdapter = LeftFloorAdapter(requireContext(), floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter
        addViewListener()
        getRoomData()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so the grid reloads after returning from
        // SceneVideoSetActivity.
        refreshSceneList()
    }

    private fun addViewListener() {
        requireView().findViewById<TextView>(R.id.listEdit).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDone).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDel).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listShow).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listHide).setOnClickListener(listener)
        // Only the checked event acts: it unchecks any picked room radio, clears the filter and
        // redraws from the cache without a network call.
        requireView().findViewById<RadioButton>(R.id.allDevices).setOnCheckedChangeListener { _, b ->
            if (b) {
                selectView?.let { it.isChecked = false }
                selectView = null
                nowRoom = null
                loadCache()
            }
        }
        // Unchecking allDevices here fires its listener with false, which does nothing, so the
        // filter set on the next lines is kept.
        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                selectView?.let { it.isChecked = false }
                selectView = radio
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked = false
                nowRoom = room
                loadCache()
            }
        }

        sceneGridAdapter.listItemListener = object : ListItemListener<CacheSmartScene> {
            override fun onItemMenuClick(tag: String, position: Int, value: CacheSmartScene) {
                when (tag) {
                    "execute" -> {
                        sceneControl(value)
                    }
                    "show" -> {
                        // "1" shows the scene and "0" hides it. The "state" reply shows a
                        // message and reloads the grid.
                        updateInfo(UpdateParam(value.sceneId, "state", "1"))
                    }
                    "hide" -> {
                        updateInfo(UpdateParam(value.sceneId, "state", "0"))
                    }
                    "menu" -> {
                        // The settings screen opens only when checkUserRole allows it, and gets
                        // the sceneId as "extra".
                        if(checkUserRole()){
                            startActivity(Intent(requireContext(), SceneVideoSetActivity::class.java).putExtra("extra", value.sceneId))
                        }
                    }
                }
            }
        }
    }

    fun sceneControl(param: CacheSmartScene){
        // The host must be a SceneListActivity or this cast throws. When isIntra is true, the
        // scene is sent through the activity on the "udp_scene_panel" channel and no API call is
        // made.
        if((activity as SceneListActivity).isIntra){
            val json = gson.toJson(mapOf("sceneId" to param.sceneId, "addr" to param.addr, "channel" to param.channel))
            (activity as SceneListActivity).sendSceneControl("udp_scene_panel", json)

        }else{
            // The reply is tagged "execute", so it only shows the server message and does not
            // reload the list.
            enqueueCall(RetrofitUtils.sceneApi.executePanelScene(SPUtils.getInstance().getString("user_token")!!,
                SceneExecute(param.sceneId, param.homeId,param.addr, param.channel, "video")), "execute")
        }

    }

    private fun updateInfo(updateParam: UpdateParam){
        enqueueCall(SPUtils.getInstance()?.getString("user_token")
            ?.let { RetrofitUtils.sceneApi.updateSmartSceneParam(it, updateParam) }, "state")
    }
    /**
     * Rooms come only from the local database for the current home, and are loaded once per view
     * creation.
     */
    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            // Leaving edit mode clears the selection, so the next edit session starts with nothing
            // picked.
            R.id.listDone -> {
                sceneGridEditAdapter.selectSet.clear()
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
            }
            R.id.listDel -> {
                // Only delete shows a message when nothing is selected. Show and hide just return.
                if(sceneGridEditAdapter.selectSet.isEmpty()){
                    toast("请选择场景")
                    return@OnClickListener
                }
                ConfirmDialog(
                    requireContext(),
                    "是否删除选中场景？",
                    object : DialogConfirmListener {
                        override fun onDialogConfirm(result: Boolean, value: Any?) {
                            if (result) {
                                // The server call is made only after the dialog is confirmed. Its
                                // "delete" reply refreshes the list, which rewrites the cache.
                                enqueueCall(
                                    RetrofitUtils.sceneApi.deleteSmartSceneSub(
                                        SPUtils.getInstance().getString("user_token")!!,
                                        SceneSubOpera(
                                            sceneGridEditAdapter.selectSet,
                                           homeInfo.homeId
                                        )
                                    ), "delete"
                                )
                            }
                        }
                    }).show()
            }
            R.id.listShow -> {
                if(sceneGridEditAdapter.selectSet.isEmpty()){
                    return@OnClickListener
                }
                // Show and hide send the same selection and homeId and share the "sub" tag, so
                // both replies toast and refresh the same way.
                enqueueCall(
                    RetrofitUtils.sceneApi.showSmartSceneSub(
                        SPUtils.getInstance().getString("user_token")!!,
                        SceneSubOpera(
                            sceneGridEditAdapter.selectSet,
                            homeInfo.homeId
                        )
                    ), "sub"
                )
            }
            R.id.listHide -> {
                if(sceneGridEditAdapter.selectSet.isEmpty()){
                    return@OnClickListener
                }
                enqueueCall(
                    RetrofitUtils.sceneApi.hideSmartSceneSub(
                        SPUtils.getInstance().getString("user_token")!!,
                        SceneSubOpera(
                            sceneGridEditAdapter.selectSet,
                            homeInfo.homeId
                        )
                    ), "sub"
                )
            }
            R.id.listEdit -> {
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                // Both adapters read the same sceneData, so switching adapters needs no reload.
                requireView().findViewById<GridView>(R.id.gridView).adapter = sceneGridEditAdapter
            }
        }
    }


    private fun refreshSceneList() {
        // Publishes the current filter to the activity-scoped view model before the request, so
        // other parts of the activity see it at once.
        sceneVModel.nowRoom.postValue(nowRoom)
        enqueueCall(RetrofitUtils.sceneApi.smartSceneList(
            SPUtils.getInstance().getString("user_token")!!,
            SceneReq(homeInfo.homeId, 0, "")
        ), "list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "sub" -> {
                toast(msg)
                refreshSceneList()
            }
            "delete" -> {
                toast(msg)
                refreshSceneList()
            }
            "state" -> {
                toast(msg)
                refreshSceneList()
            }
            "list" -> {
                // The reply is parsed as a list. If the data is null, the cache is left as it was,
                // but loadCache still redraws from it.
                var list = gson.fromJson<ArrayList<SmartSceneInfo>>(
                    data,
                    object : TypeToken<ArrayList<SmartSceneInfo?>?>() {}.type
                )
                if(list != null) {
                    saveCache(list)
                }
                loadCache()
            }
            "execute" -> {
                toast(msg)
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // When the list request fails, the grid is filled from whatever the cache already holds.
        // Failures of other tags are not handled here.
        if (tag == "list") {
            loadCache()
        }
    }

    /**
     * All cached rows of this home are deleted first and then the new ones are saved in one
     * transaction. The cache then mirrors the server: with 5 cached scenes and 3 returned, 3
     * remain. Scenes of other homes are kept.
     */
    private fun saveCache(scenes: List<SmartSceneInfo>): List<CacheSmartScene> {
        cacheSmartSceneDao.queryBuilder().where(CacheSmartSceneDao.Properties.HomeId.eq(homeInfo.homeId)).
        buildDelete().executeDeleteWithoutDetachingEntities()
        val sts = ArrayList<CacheSmartScene>()
        scenes.forEach {
            // Copies the server fields one by one into the cache entity, in the entity
            // constructor's order.
            val cs = CacheSmartScene(
                it.sceneId, it.homeId, it.roomId, it.roomPath, it.sceneName, it.sceneIcon,
                it.addr, it.channel, it.taskJson, it.taskCmd, it.sceneJson, it.sceneCmd, it.state
            )
            sts.add(cs)
        }
        cacheSmartSceneDao.saveInTx(sts)
        return sts
    }

    /**
     * Reads only from the local cache, so it works offline and backs both the room filter and the
     * API error path.
     */
    private fun loadCache() {
        sceneVModel.nowRoom.postValue(nowRoom)
        sceneData.clear()
        val qb = cacheSmartSceneDao.queryBuilder()
        // With no room picked, the query matches on homeId alone. Otherwise it also requires the
        // picked room's roomId.
        if (nowRoom == null) {
            qb.where(CacheSmartSceneDao.Properties.HomeId.eq(homeInfo.homeId))
        } else {
            qb.where(
                CacheSmartSceneDao.Properties.HomeId.eq(homeInfo.homeId),
                CacheSmartSceneDao.Properties.RoomId.eq(nowRoom!!.roomId)
            )
        }
        sceneData.addAll(qb.list())
        sceneGridAdapter.notifyDataSetChanged()
        sceneGridEditAdapter.notifyDataSetChanged()
        // The loading view gets state 2 for an empty result and 3 otherwise.
        requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(
            if(sceneData.isEmpty()) 2 else 3
        )
    }
}
