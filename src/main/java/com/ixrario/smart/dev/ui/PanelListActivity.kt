/*
 * Shows a home's key panels in a list that can be narrowed to one room picked from a floor and
 * room list on the left, and lets the user add, locate, configure and delete panels. On resume it
 * requests the panel list using the stored token and home id. The "list" response fills
 * allPanelData, and showRoomPanels copies the matching subset into panelData, which the normal and
 * checkbox adapters share. The locate button sends an "open" location command to the host, and a
 * later "Location" service message with status 999 opens either the matching panel's screen or the
 * add screen. Single and batch deletes both end by requesting the list again.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.HostCmd
import com.ixrario.smart.dev.api.response.KeyPanelItem
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.ui.adapter.KeyPanelCheckListAdapter
import com.ixrario.smart.dev.ui.adapter.KeyPanelListAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_panel_list.*

class PanelListActivity : BaseActivity() {

    // The list both adapters display, holding only the panels that pass the current room filter;
    // showRoomPanels refills it in place so neither adapter needs to be rebuilt.
    private val panelData = ArrayList<KeyPanelItem>()
    lateinit var panelListAdapter: KeyPanelListAdapter
    lateinit var panelCheckAdapter: KeyPanelCheckListAdapter

    private val floorData = ArrayList<FloorRoom>()
    private lateinit var leftFloorAdapter: LeftFloorAdapter

    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao

    // Every panel of the home from the last "list" response; room filtering and the location
    // lookup read this list, not panelData.
    private val allPanelData = ArrayList<KeyPanelItem>()
    // Set once a location result has been handled so that later "Location" messages are ignored;
    // only onResume and the locate button clear it, which stops repeated reports from opening
    // several screens.
    var isAdd = false
    // The room radio button currently checked in the left list, kept so it can be unchecked by
    // hand when another room or "all panels" is picked.
    private var selectView : RadioButton? = null

    // Current room filter; null shows every panel.
    var nowRoom: RoomEntity? = null

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_list)
        setNavTitle("面板列表", true)

        setNavIcon(R.mipmap.ic_add_nav,listener)

        // The non-null assertion makes this screen crash at startup if "home_info" was never
        // saved.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        panelListAdapter = KeyPanelListAdapter(this, panelData)
        panelCheckAdapter = KeyPanelCheckListAdapter(this, panelData)

        panelList.adapter = panelListAdapter
        panelList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        //楼层房间左侧视图
      leftFloorAdapter = LeftFloorAdapter(this, floorData)
      roomList.adapter = leftFloorAdapter
      getRoomData()
      startKeepService()
    }

    override fun onResume() {
        super.onResume()
        // Re-enables location handling and reloads the list whenever the screen returns, so
        // changes made in the add or config screens show up.
        isAdd = false
        getPanelList()
    }

    override fun serviceResponse(type: String, response: String) {
        if(isAdd) return
        if (type == "Location") {
            val location = gson.fromJson(response, LocationValue::class.java)
            // Only status 999 is acted on; any other status is dropped without feedback.
            if (location.st == 999) {
                toast("定位成功")

                var hasPanel = false
                isAdd = true
                // The first panel whose addr equals the reported address wins. For example,
                // address A with channel 2 opens A's config screen with key 2.
                for(item in allPanelData) {
                      if(item.addr == location.address) {
                          hasPanel = true
                          skipToConfig(item,location.channel)
                          break
                      }
                }

                // No known panel has that address, so the add screen opens with the address as
                // "extra".
                if(!hasPanel)startActivity(Intent(this,PanelAddActivity::class.java).putExtra("extra",location.address))

            }
        }
    }

    private fun skipToConfig(item:KeyPanelItem,key:Int){
        // Panels of type 1000 open PanelSenseActivity and do not receive the key; all other panels
        // get the channel as "key".
        if(item.type == 1000){
           startActivity(Intent(this,PanelSenseActivity::class.java).putExtra("extra",item))
        }else{
            startActivity(Intent(this,PanelConfigActivity::class.java).putExtra("extra",item).putExtra("key",key))
        }
    }

    fun hostLocation(state: String) {
        // With no stored token the call is null, and enqueueCall receives null.
        val call = SPUtils.getInstance().getString("user_token")?.let {
            RetrofitUtils.debugApi.uploadHostCmd(
                it, HostCmd("SH-COMPANY", homeInfo.deviceSn, hashMapOf("location" to state))
            )
        }
        enqueueCall(call, "location")
    }

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@PanelListActivity, currentFocus)//隐藏软件盘
            when (v.id) {
                // Passes the selected room's id as "rd" only while a room filter is active.
                findViewById<ImageButton>(R.id.navIcon).id -> {
                    val intent = Intent(this@PanelListActivity, PanelAddActivity::class.java)
                    nowRoom?.apply {
                        intent.putExtra("rd",roomId)
                    }
                    startActivity(intent)
                }

                panelLoc.id -> {
                    isAdd = false
                    hostLocation("open")
                }

                // Edit mode swaps in the checkbox adapter. Both adapters read panelData, so
                // nothing is reloaded.
                listEdit.id->{
                    listEdit.visibility = View.GONE
                    listMenu.visibility = View.VISIBLE
                    panelList.adapter = panelCheckAdapter
                }

                listDone.id->{
                    listEdit.visibility = View.VISIBLE
                    listMenu.visibility = View.GONE
                    // Clears the selection so the next edit session starts with nothing checked.
                    panelCheckAdapter.selectSet.clear()
                    panelList.adapter = panelListAdapter
                }

                listDel.id->{
                    if(panelCheckAdapter.selectSet.isEmpty()){
                        toast("请选择面板")
                    }else{
                        ConfirmDialog(this@PanelListActivity,"是否删除选中面板？",object :DialogConfirmListener{
                            override fun onDialogConfirm(type: Boolean, value: Any?) {
                                if(type) {
                                  // Sends the whole selected set in one request; the response
                                  // arrives under the "delete" tag.
                                  val call = RetrofitUtils.debugApi.deletePanels(SPUtils.getInstance().getString("user_token")!!,panelCheckAdapter.selectSet)
                                    enqueueCall(call,"delete")
                                }
                            }
                        }).show()
                    }
                }

            }
        }
    }

    private fun getRoomData(){
        floorData.clear()
        // Floor and room data come from the local database, filtered by the current home id.
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao,homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun getPanelList(){
        // Reads "home_info" again instead of using homeInfo; if it is missing, no request is made
        // and the list keeps its old content.
        val info = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        info?.apply {
            val call = RetrofitUtils.debugApi.getPanels(SPUtils.getInstance().getString("user_token")!!, homeId)
            enqueueCall(call, "list")
        }
    }

    override fun addViewListener() {
        listEdit.setOnClickListener(listener)
        listDone.setOnClickListener(listener)
        listDel.setOnClickListener(listener)
        panelLoc.setOnClickListener(listener)
        allPanels.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                 // Only checking reacts. The uncheck caused by picking a room also fires this
                 // listener, but with isChecked false it does nothing.
                 if(isChecked){
                       selectView?.isChecked = false
                     selectView = null
                     nowRoom = null
                     showRoomPanels()
                 }
            }
        })

        leftFloorAdapter.pickRoomListener = (object : PickRoomListener{
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                // Unchecks the previously chosen room's button before remembering the new one, so
                // only one room appears selected.
                selectView?.isChecked = false
                selectView = radio
                allPanels.isChecked  = false
                //显示房间配置信息
                nowRoom = room
                showRoomPanels()
            }

        })

        panelListAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<KeyPanelItem> {
            override fun onItemMenuClick(tag: String, position: Int, panel: KeyPanelItem) {
                if(tag == "delete"){
                    ConfirmDialog(this@PanelListActivity,"是否删除${panel.panelName}？",object :DialogConfirmListener{
                        override fun onDialogConfirm(type: Boolean, value: Any?) {
                            if(type) {
                                val call = RetrofitUtils.debugApi.deletePanel(SPUtils.getInstance().getString("user_token")!!,panel.id)
                                enqueueCall(call,"delete")
                            }
                        }
                    }).show()
                }
            }
            // Unlike the location path, tapping a panel never passes a "key" extra to the config
            // screen.
            override fun onItemClick(position: Int, value: KeyPanelItem) {
                if(value.type == 1000){
                    startActivity(Intent(this@PanelListActivity,PanelSenseActivity::class.java).putExtra("extra",value))
                }else{startActivity(
                        Intent(this@PanelListActivity,PanelConfigActivity::class.java).putExtra("extra",value)
                    )
                }
            }
        })
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // The list is cleared before parsing, so a null body leaves no panels rather than
                // stale ones.
                allPanelData.clear()
                val listType = object : TypeToken<ArrayList<KeyPanelItem>>() {}.type
                val list = gson.fromJson<ArrayList<KeyPanelItem>>(data, listType)
                list?.apply {
                    allPanelData.addAll(this)
                }

                // Re-applies the current room filter to the fresh data.
                showRoomPanels()
            }

            "location" -> {
                toast(msg)
            }

            "delete" -> {
                toast(msg)
                // Drops the selection, whose ids may now be deleted, and then reloads the list.
                panelCheckAdapter.selectSet.clear()
                getPanelList()
            }
        }
    }

    //选中展示的房间面板
    private fun showRoomPanels(){
        panelData.clear()
        if (nowRoom != null) {
            for (item in allPanelData) {
                // A panel matches the room filter only when its roomId equals the selected room's
                // roomId.
                if (item.roomId == nowRoom!!.roomId) {
                    panelData.add(item)
                }
            }
        }else{
            panelData.addAll(allPanelData)
        }
        panelListAdapter.notifyDataSetChanged()
        panelCheckAdapter.notifyDataSetChanged()
        // The loading view's state depends only on whether the filtered list ended up empty.
        loadingView.setLoadingState(if(panelData.isEmpty())2 else 3)
    }

}
