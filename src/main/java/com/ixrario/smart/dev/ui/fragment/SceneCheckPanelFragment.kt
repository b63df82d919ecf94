/*
 * Shows the scenes bound to panel keys for the current home, filtered by a room picked from a
 * floor list, and turns each add or remove tap on a scene into an event on a shared ViewModel.
 * onViewCreated wires the adapters and listeners, and each onResume reloads rooms from the local
 * database and scenes from the API. Every scene request goes out under the tag "list", and
 * onApiResponseSuccess or onApiResponseError refill sceneData and set the loading view. Room
 * selection is tracked by hand through selectView and nowRoom, so the "all devices" radio and the
 * room radios inside the list behave as one exclusive group.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.PanelKeyScene
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.PanelConfigActivity
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.SceneCheckPanelAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import kotlin.jvm.JvmStatic

class SceneCheckPanelFragment : BaseFragment() {
    private lateinit var homeInfo: HomeBean
    private lateinit var leftFloorAdapter: LeftFloorAdapter
    private lateinit var sceneGridAdapter: SceneCheckPanelAdapter
    private lateinit var sceneVModel: SceneVModel
    /**
     * Set passed in through newInstance; the same instance is handed to the scene adapter.
     */
    private lateinit var selectSet: HashSet<Long>
    /**
     * Filled in place rather than replaced, so the adapter built in onViewCreated keeps pointing
     * at the live list.
     */
    private val sceneData: ArrayList<PanelKeyScene> = ArrayList()
    private lateinit var roomEntityDao: RoomEntityDao
    private val floorData: ArrayList<FloorRoom> = ArrayList()
    /**
     * Radio of the room currently picked in the floor list; null while "all devices" is selected.
     */
    private var selectView: RadioButton? = null
    /**
     * Null means no room filter, and getSceneList then sends room id 0.
     */
    private var nowRoom: RoomEntity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scene_check_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the add and remove events posted below reach whatever else
        // observes the same SceneVModel.
        sceneVModel = ViewModelProvider(requireActivity()).get(SceneVModel::class.java)
        homeInfo = SPUtils.getInstance()
            .getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao
        // Reads the argument stored by newInstance; a fragment created any other way has no "s"
        // argument, and the cast then throws.
        selectSet = arguments?.getSerializable("s") as HashSet<Long>
        sceneGridAdapter = SceneCheckPanelAdapter(requireContext(), selectSet, sceneData)
        requireView().findViewById<RecyclerView>(R.id.sceneList).adapter = sceneGridAdapter
        requireView().findViewById<RecyclerView>(R.id.sceneList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        leftFloorAdapter = LeftFloorAdapter(requireContext(), floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter

        addViewListener()
    }

    /**
     * Rooms and scenes are reloaded every time the fragment resumes, not just on the first view
     * creation.
     */
    override fun onResume() {
        super.onResume()
        getSceneList()
        getRoomData()
    }

    private fun addViewListener() {

        requireView().findViewById<RadioButton>(R.id.allDevices)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton, check: Boolean) {
                    // Unchecked events are ignored, so unchecking this radio from the room
                    // listener at 103 triggers no extra request.
                    if (check) {
                        selectView?.isChecked = false
                        selectView = null
                        nowRoom = null
                        getSceneList()
                    }
                }
            })

        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                // The room radios live in list rows, not a RadioGroup, so the old one is unchecked
                // here before the new one is remembered.
                this@SceneCheckPanelFragment.selectView?.isChecked = false
                this@SceneCheckPanelFragment.selectView = radio
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked = false
                this@SceneCheckPanelFragment.nowRoom = room
                getSceneList()
            }
        }

        sceneGridAdapter.listItemListener = object : ListItemListener<PanelKeyScene> {
            override fun onItemMenuClick(tag: String, position: Int, value: PanelKeyScene) {
                // Maps a panel key onto a SceneDevice, converting the address and key channel to
                // Long; the other fields are fixed values.
                val scene = SceneDevice(
                    value.panelKeyId, value.panelName, value.addr.toLong(),
                    value.keyChannel.toLong(), "", 0L, value.keyName, 0L,
                    "\u7acb\u5373\u6267\u884c", HashMap<Int, ControlFv>(), 0, "panel"
                )
                when (tag) {
                    "add" -> {
                        // postValue is used, so observers receive the scene on the main thread,
                        // and an update can be overwritten if another is posted before delivery.
                        sceneVModel.addScene.postValue(scene)
                    }
                    "remove" -> {
                        sceneVModel.removeScene.postValue(scene)
                    }
                }
            }
        }

    }

    /**
     * The room list is read synchronously from the database through the DAO on the calling thread.
     */
    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun getSceneList() {
        // The two branches differ only in the room id, which is 0 when nowRoom is null and the
        // selected room's id otherwise.
        val api = if (null == nowRoom) {
            RetrofitUtils.debugApi.getPanelKeyScenes(
                SPUtils.getInstance().getString("user_token")!!,
                SceneReq(homeInfo.homeId, 0, "")
            )
        } else {
            RetrofitUtils.debugApi.getPanelKeyScenes(
                SPUtils.getInstance().getString("user_token")!!,
                SceneReq(homeInfo.homeId, nowRoom!!.roomId, "")
            )
        }
        // The "list" tag sends the reply to the "list" branches of the response callbacks.
        enqueueCall(api, "list")
    }

    override fun onApiResponseSuccess(
        tag: String?,
        data: JsonElement?,
        code: Int,
        msg: String?
    ) {
        tag?.let {
            when (it) {
                "list" -> {
                    // Cleared before parsing, so a null or empty payload leaves the list empty.
                    sceneData.clear()
                    gson.fromJson<ArrayList<PanelKeyScene>>(
                        data,
                        object : TypeToken<ArrayList<PanelKeyScene>>() {}.type
                    )?.apply {
                        sceneData.addAll(this)
                    }
                    sceneGridAdapter.notifyDataSetChanged()
                    // State 2 when nothing was loaded, 3 otherwise; for example, 0 scenes gives 2
                    // and 5 scenes give 3.
                    requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(
                        if (sceneData.isEmpty()) {
                            2
                        } else {
                            3
                        }
                    )
                }
                "execute" -> toast(msg)
                "panel" -> {
                    // Parses the reply into a KeyPanelItem and passes it under "extra" when
                    // opening PanelConfigActivity.
                    var keyPanelItem: KeyPanelItem? = gson.fromJson(
                        data,
                        KeyPanelItem::class.java
                    )
                    startActivity(Intent(requireContext(), PanelConfigActivity::class.java)
                        .putExtra("extra", keyPanelItem))
                }
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        // Only failures of the scene request change the screen: the list is emptied and the
        // loading view is set to state 4.
        if ("list" == tag) {
            sceneData.clear()
            sceneGridAdapter.notifyDataSetChanged()
            requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(s: HashSet<Long>): SceneCheckPanelFragment {
            return SceneCheckPanelFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("s", s)
                }
            }
        }
    }
}
