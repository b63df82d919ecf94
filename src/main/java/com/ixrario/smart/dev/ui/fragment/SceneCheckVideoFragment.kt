/*
 * Shows the home's smart scenes as a checkable list, filtered by a room picked from a floor and
 * room side list, and reports each add or remove tap to an activity-scoped SceneVModel. On every
 * resume it reloads rooms from the local database and scenes from the scene API. The room picker
 * and the allDevices button both change nowRoom and start a new request. That request's result
 * arrives in onApiResponseSuccess or onApiResponseError under the tag "list". The set of already
 * chosen scene ids comes in through newInstance and is handed to the adapter as is.
 */
package com.ixrario.smart.dev.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.request.SmartSceneInfo
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.SceneCheckVideoAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import kotlin.jvm.JvmStatic

class SceneCheckVideoFragment : BaseFragment() {
    private lateinit var sceneVModel: SceneVModel
    private val sceneData = arrayListOf<SmartSceneInfo>()
    private lateinit var sceneGridAdapter: SceneCheckVideoAdapter
    private val floorData = arrayListOf<FloorRoom>()
    private lateinit var leftFloorAdapter: LeftFloorAdapter
    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao
    private var nowRoom: RoomEntity? = null
    /**
     * Radio of the currently picked room, kept so it can be unchecked when another room or
     * allDevices is picked.
     */
    private var selectView: RadioButton? = null

    /**
     * Ids of scenes already selected. It must come from the "s" argument, so the fragment has to
     * be built through newInstance or the cast below throws.
     */
    private lateinit var selectSet: HashSet<Long>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_scene_check_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so addScene and removeScene values posted here reach anything
        // else in that activity that observes the same SceneVModel.
        sceneVModel = ViewModelProvider(requireActivity() as ViewModelStoreOwner).get(SceneVModel::class.java)
        // The !! makes a stored "home_info" a precondition; without it the fragment throws here.
        homeInfo = SPUtils.getInstance().getJsonInfo<HomeBean>("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao
        selectSet = arguments?.getSerializable("s") as HashSet<Long>
        sceneGridAdapter = SceneCheckVideoAdapter(requireContext(), selectSet, sceneData)
        requireView().findViewById<RecyclerView>(R.id.sceneList).adapter = sceneGridAdapter
        requireView().findViewById<RecyclerView>(R.id.sceneList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        leftFloorAdapter = LeftFloorAdapter(requireContext(), floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter
        addViewListener()
    }

    override fun onResume() {
        super.onResume()
        // Both lists are fetched again on each resume, so the scene list uses whatever nowRoom was
        // picked before the pause.
        getSceneList()
        getRoomData()
    }

    private fun addViewListener() {
        requireView().findViewById<RadioButton>(R.id.allDevices)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // Clears the previously picked room radio so that only allDevices stays
                    // checked.
                    if (selectView != null) {
                        selectView!!.isChecked = false
                    }
                    selectView = null
                    nowRoom = null
                    getSceneList()
                }
            }
        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                if (selectView != null) {
                    selectView!!.isChecked = false
                }
                selectView = radio
                // Unchecking allDevices fires its listener with isChecked false, which that
                // listener ignores, so only the getSceneList below runs.
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked = false
                nowRoom = room
                getSceneList()
            }
        }
        sceneGridAdapter.listItemListener = object : ListItemListener<SmartSceneInfo> {
            override fun onItemMenuClick(tag: String, pos: Int, sceneDevice: SmartSceneInfo) {
                // Wraps the tapped scene into a SceneDevice. addr and channel become Long, and the
                // remaining fields are fixed values rather than taken from the scene.
                var sceneConfig =
                    SceneDevice(
                        sceneDevice.sceneId,
                        sceneDevice.sceneName,
                        sceneDevice.addr.toLong(),
                        sceneDevice.channel.toLong(),
                        sceneDevice.sceneIcon,
                        sceneDevice.roomId,
                        sceneDevice.roomPath,
                        0,
                        "立即执行",
                        hashMapOf(),
                        0,
                        "scene"
                    )
                // Tags other than "add" and "remove" are dropped.
                when (tag) {
                    "add" -> sceneVModel.addScene.postValue(sceneConfig)

                    "remove" -> sceneVModel.removeScene.postValue(sceneConfig)
                }
            }
        }
    }

    private fun getRoomData() {
        floorData.clear()
        // Floors and rooms come from the local database for the current homeId, not from the
        // network.
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun getSceneList() {
        enqueueCall(
            if (nowRoom == null) {
                RetrofitUtils.sceneApi.smartSceneList(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneReq(homeInfo.homeId, 0, "")
                )
            } else {
                RetrofitUtils.sceneApi.smartSceneList(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneReq(homeInfo.homeId, nowRoom!!.roomId, "")
                )
            }, "list"
        )
    }

    override fun onApiResponseSuccess(tag: String?, response: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                sceneData.clear()
                // A null parse result leaves sceneData empty instead of failing.
                with(gson.fromJson<ArrayList<SmartSceneInfo>>(response, object : TypeToken<ArrayList<SmartSceneInfo>>() {}.type)) {
                    if (this != null) sceneData.addAll(this)
                }
                sceneGridAdapter.notifyDataSetChanged()
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(
                        if (sceneData.isEmpty()) {
                            2
                        } else {
                            3
                        }
                    )
            }
            "execute" -> {
                toast(msg)
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Emptying the list here keeps scenes from an earlier room from staying on screen
                // next to loading state 4.
                sceneData.clear()
                sceneGridAdapter.notifyDataSetChanged()
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(s: HashSet<Long>) =
            SceneCheckVideoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("s", s)
                }
            }
    }
}
