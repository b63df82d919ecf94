/*
 * Shows the devices of the stored home that can be added to a gateway, lets the user filter them
 * by room and tick some, and returns the ticked set to the caller. setLayout reads the extras and
 * the stored home, and hands the shared deviceData and floorData lists to the two adapters.
 * onResume refills both lists from the database. Picking a room, or the all-devices button,
 * changes nowRoom and reloads the device list. The nav-right button returns the adapter's
 * selectSet as the result.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.model.FloorRoom
import com.ixrario.smart.dev.ui.adapter.GatewayDeviceItemCheckAdapter
import com.ixrario.smart.dev.ui.adapter.LeftFloorAdapter
import com.ixrario.smart.dev.ui.adapter.PickRoomListener
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.utils.CommonUtils
import java.io.Serializable

class GatewayGroupDeviceCheckActivity : BaseActivity() {
    /**
     * Radio button of the room picked last, kept so it can be unchecked when another room or
     * all-devices is chosen; null while all-devices is active.
     */
    private var selectView: RadioButton? = null
    private lateinit var deviceCheckAdapter: GatewayDeviceItemCheckAdapter
    private lateinit var product: ProductInfo
    private val deviceData: ArrayList<DeviceEntity> = arrayListOf()
    private val floorData: ArrayList<FloorRoom> = arrayListOf()
    private lateinit var homeInfo: HomeBean
    /**
     * Null means devices are queried across the whole home for this gateway; otherwise only
     * devices in this room's roomId are queried.
     */
    private var nowRoom: RoomEntity? = null

    /**
     * Stays empty unless a TAG extra is passed; it goes into both device queries and, on the first
     * load of each resume, into the adapter's selectTag.
     */
    private var tag = ""
    private lateinit var leftFloorAdapter: LeftFloorAdapter
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * 0 when the caller passes no gateId extra; it is used as given in both queries.
     */
    private var gateId: Long = 0
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_gateway_group_device_check)
        setNavTitle("添加设备", true)
        setNavRight("确定", listener)
        // The caller must supply a ProductInfo under "extra", or the non-null assertion throws
        // before any view is set up.
        product = intent.getParcelableExtra("extra")!!
        if (intent.hasExtra("TAG")) tag = intent.getStringExtra("TAG")!!

        gateId = intent.getLongExtra("gateId", 0)
        findViewById<TextView>(R.id.multiConfig).text = product.productModel
        // A home must already be saved under home_info; its homeId scopes every room and device
        // query here.
        homeInfo = SPUtils.getInstance().getJsonInfo(
            "home_info",
            HomeBean::class.java
        )!!
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        // The adapters keep these same list objects, so the loaders clear and refill them in place
        // and then notify, instead of creating new adapters.
        deviceCheckAdapter = GatewayDeviceItemCheckAdapter(this, deviceData)
        findViewById<RecyclerView>(R.id.deviceList).adapter = deviceCheckAdapter
        findViewById<RecyclerView>(R.id.deviceList).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        leftFloorAdapter = LeftFloorAdapter(this, floorData)
        findViewById<ListView>(R.id.roomList).adapter = leftFloorAdapter
    }

    fun onViewClick(view: View) {
        when (view.id) {
            R.id.pickAll -> {
                // Flips the select-all box first, then pushes its new state to every row, so one
                // tap toggles select-all and clear-all in turn.
                findViewById<CheckBox>(R.id.allCheck).isChecked =
                    !findViewById<CheckBox>(R.id.allCheck).isChecked
                deviceCheckAdapter.selectAll(findViewById<CheckBox>(R.id.allCheck).isChecked)
            }
        }
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                // The toast count and the returned data both come from the adapter's selectSet.
                toast("选择${deviceCheckAdapter.selectSet.size}个设备")
                setResult(RESULT_OK, Intent().apply {
                    putExtra("result", deviceCheckAdapter.selectSet as Serializable)
                })
                finish()
            }
        }
    }

    override fun addViewListener() {
        findViewById<RadioButton>(R.id.allDevices)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Only a check, not an uncheck, clears the room filter and reloads.
                    selectView?.isChecked = false
                    selectView = null
                    nowRoom = null
                    getDeviceData(isInit = false)
                }
            }
        leftFloorAdapter.pickRoomListener = (object : PickRoomListener {
            override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                selectView?.isChecked = false
                selectView = radio
                // Unchecking all-devices here fires its listener with false, which does nothing,
                // so only the call below reloads.
                findViewById<RadioButton>(R.id.allDevices).isChecked = false
                nowRoom = room
                // The select-all box is reset because the new room's rows start from a fresh list.
                findViewById<CheckBox>(R.id.allCheck).isChecked = false
                getDeviceData(isInit = false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, and nowRoom survives, so returning to the screen reloads the same
        // room; isInit makes the adapter reapply tag.
        getDeviceData(isInit = true)
        getRoomData()
    }

    private fun getRoomData() {
        floorData.clear()
        floorData.addAll(HomeDbUtils.getFloorRoomData(roomEntityDao, homeInfo.homeId))
        leftFloorAdapter.notifyDataSetChanged()
    }

    private fun getDeviceData(isInit: Boolean) {
        deviceData.clear()
        val addAll = arrayListOf<DeviceEntity>()
        if (nowRoom == null) {
            addAll.addAll(
                HomeDbUtils.getGatewayDeviceCheckALL(
                    deviceEntityDao,
                    homeInfo.homeId,
                    gateId,
                    tag
                )
            )
        } else {
            addAll.addAll(
                HomeDbUtils.getGatewayDeviceCheckInRoom(
                    deviceEntityDao, homeInfo.homeId, gateId,
                    nowRoom!!.roomId,
                    tag
                )
            )
        }
        deviceData.addAll(addAll)
        // Only on init, so switching rooms does not reapply the tag selection.
        if (isInit) deviceCheckAdapter.selectTag(tag)
        deviceCheckAdapter.notifyDataSetChanged()
        // An empty result sets loading state 2, any rows set 3.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }
}
