/*
 * Shows scenes fetched from the remote scene API for the saved home, optionally filtered by a room
 * picked from a floor and room list read from the local database. The user marks scenes through
 * SceneCheckHostAdapter, and each add or remove becomes a SceneDevice posted to the
 * activity-scoped SceneVModel. The fields nowRoom and selectView hold the current room choice, and
 * every change of choice issues a new request. Results return through onApiResponseSuccess and
 * onApiResponseError under the "list" tag. onResume reloads both lists each time the fragment is
 * shown.
 */
package com.ixrario.smart.dev.ui.fragment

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
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.adapter.SceneCheckHostAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.jvm.JvmStatic

class SceneCheckHostFragment:BaseFragment() {
    private lateinit var sceneVModel: SceneVModel
    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao
    private val sceneData=ArrayList<SceneItem>()
    private val floorData=ArrayList<FloorRoom>()
    /**
     * Ids read from the "s" argument and handed to SceneCheckHostAdapter when the view is created.
     */
    private lateinit var selectSet:HashSet<Long>
    /**
     * Null means no room filter, which the request sends as room id 0.
     */
    private var nowRoom:RoomEntity?=null
    /**
     * Radio of the currently picked room row, unchecked by hand whenever another room or
     * allDevices is chosen.
     */
    private var selectView:RadioButton?=null
    private lateinit var sceneGridAdapter:SceneCheckHostAdapter
    private lateinit var leftFloorAdapter:LeftFloorAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scene_check_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sceneVModel=ViewModelProvider(requireActivity()).get(SceneVModel::class.java)
        // Throws if no "home_info" entry is stored, so a home must be saved before this fragment
        // opens.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java)!!
        roomEntityDao=DbManager.getDaoSession(requireContext()).roomEntityDao
        // Throws if the "s" argument is absent, so the fragment must be built through newInstance.
        selectSet= arguments?.getSerializable("s") as HashSet<Long>
        sceneGridAdapter= SceneCheckHostAdapter(requireContext(),selectSet,sceneData)
        requireView().findViewById<RecyclerView>(R.id.sceneList).adapter=sceneGridAdapter
        requireView().findViewById<RecyclerView>(R.id.sceneList).layoutManager= LinearLayoutManager(requireContext(),RecyclerView.VERTICAL,false)
        leftFloorAdapter=LeftFloorAdapter(requireContext(),floorData)
        requireView().findViewById<ListView>(R.id.roomList).adapter=leftFloorAdapter
        // Must run after both adapters exist, because it assigns listeners on them.
        addViewListener()
    }

    override fun onResume() {
        super.onResume()
        getSceneList()
        getRoomData()
    }

    private fun addViewListener(){
        requireView().findViewById<RadioButton>(R.id.allDevices).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, b: Boolean) {
                // Only the checked event acts, so the false event fired when a room pick unchecks
                // allDevices is ignored.
                if(b){
                    selectView?.isChecked=false
                    selectView=null
                    nowRoom=null
                    getSceneList()
                }
            }

        })
        leftFloorAdapter.pickRoomListener = object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                selectView?.isChecked=false
                selectView=radio
                // Clearing allDevices fires its listener with false, which leaves the room just
                // picked in place.
                requireView().findViewById<RadioButton>(R.id.allDevices).isChecked=false
                nowRoom=room
                getSceneList()
            }
        }
        sceneGridAdapter.listItemListener = object : ListItemListener<SceneItem> {
            override fun onItemMenuClick(tag: String, position: Int, value: SceneItem) {
                // addr and channel are converted with toLong, and the label, map, zeros and "host"
                // type are fixed values for every scene picked here.
                val device=SceneDevice(value.id,value.name,value.addr.toLong(),value.channel.toLong(),
                    value.imageIcon,value.roomId,value.roomPath,0,"立即执行", HashMap<Int, ControlFv>(),0,"host")
                // Any other tag is ignored.
                when(tag){
                    "add"->sceneVModel.addScene.postValue(device)
                    "remove"->sceneVModel.removeScene.postValue(device)
                }
            }

        }
    }

    private fun getRoomData(){
        floorData.clear()
        // Replaces the list with the floors and rooms stored for this home only.
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao,homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun getSceneList(){
        RetrofitUtils.sceneApi.sceneList(
            SPUtils.getInstance().getString("user_token")!!,
            SceneReq(homeInfo.homeId,if (nowRoom == null) 0 else nowRoom!!.roomId,"")).apply {
            // The "list" tag routes the reply to the "list" branch of the response callbacks.
            enqueueCall(this,"list")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                sceneData.clear()
                // A TypeToken is needed because the generic list type is erased at runtime, and a
                // null result leaves sceneData empty.
                val list=gson.fromJson<ArrayList<SceneItem>>(data, object : TypeToken<ArrayList<SceneItem?>?>() {}.type)
                list?.let { sceneData.addAll(it) }
                sceneGridAdapter.notifyDataSetChanged()
                // The loading view gets state 2 when no scenes came back and 3 otherwise.
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(if(sceneData.isEmpty()) 2 else 3)
            }
            "execute" -> {
                toast(msg)
            }
        }
    }

    /**
     * A failed "list" request clears old results, so no scenes from an earlier room stay on
     * screen, and sets state 4.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                sceneData.clear()
                sceneGridAdapter.notifyDataSetChanged()
                requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
            }
        }
    }


    companion object{
        @JvmStatic
        fun newInstance(s: HashSet<Long>):SceneCheckHostFragment {
            return SceneCheckHostFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("s",s)
                }
            }
        }
    }
}
