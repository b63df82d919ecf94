/*
 * Shows the devices grouped under the current gateway in a three-column grid, and lets the user
 * open, configure, hide, show, power-toggle or delete them. Both adapters wrap the same deviceData
 * list, so getDeviceList refills it once and notifies both, and switching edit mode only swaps
 * which adapter the RecyclerView holds. The home comes from stored preferences and the gateway
 * from the host GatewayConfigActivity. onViewCreated must run before any reload because it sets
 * the DAO, home and adapters. Deletions and hide/show changes are written straight to the local
 * database, while power changes are sent to the device API.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.ui.GatewayConfigActivity
import com.ixrario.smart.dev.ui.GatewayGroupSetActivity
import com.ixrario.smart.dev.ui.adapter.DeviceCheckRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.DeviceListRecyclerAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.LoadingView

import java.util.ArrayList
import java.util.HashSet

class GatewayGroupFragment : BaseFragment() {

    /**
     * Shared backing list for both adapters; it is cleared and refilled in place so the adapters
     * never need a new list.
     */
    private val deviceData = ArrayList<DeviceEntity>()
    private lateinit var homeInfo: HomeBean
    private lateinit var deviceAdapter: DeviceListRecyclerAdapter
    private lateinit var deviceCheckAdapter: DeviceCheckRecyclerAdapter
    private lateinit var deviceEntityDao: DeviceEntityDao


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gateway_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! makes the fragment throw if nothing is stored under home_info.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        deviceEntityDao = DbManager.getDaoSession(requireContext()).deviceEntityDao
        deviceAdapter = DeviceListRecyclerAdapter(requireContext(), deviceData)
        deviceCheckAdapter = DeviceCheckRecyclerAdapter(requireContext(), deviceData)

        // The fragment starts in normal mode with deviceAdapter attached; edit mode swaps in
        // deviceCheckAdapter over the same list.
        requireView().findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
        requireView().findViewById<RecyclerView>(R.id.deviceList).layoutManager = GridLayoutManager(requireContext(), 3)

        addViewListener()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the grid after returning from a control screen or
        // GatewayGroupSetActivity.
        getDeviceList()
    }


    /**
     * For each selected id, the device is first detached from its gateway group, keyed by its home
     * and an "st-si" string (st 5 and si 2 give "5-2"), and then its row is deleted.
     */
    private fun deleteDevices(array: HashSet<Long>) {
        for (id in array) {
            val device = deviceEntityDao.load(id)
            HomeDbUtils.removeGatewayGroupDevices(deviceEntityDao, device.homeId, "${device.st}-${device.si}")
            deviceEntityDao.deleteInTx(device)
        }
        // Any rows still matching the selected ids in the current home then get flag -1.
        val data = deviceEntityDao.queryBuilder().where(DeviceEntityDao.Properties.Id.`in`(array),
            DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId)).list()
        if (data != null) {
            for (device in data) {
                device.flag = -1
            }
            deviceEntityDao.updateInTx(data)
        }

    }

    /**
     * One listener serves all three buttons; edit mode means listEdit is hidden, listMenu is shown
     * and the check adapter is attached.
     */
    private val listener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.listCancel -> {
                // Dropping the selection means the next edit session starts with nothing checked.
                deviceCheckAdapter.selectSet.clear()
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
            }
            R.id.listSubmit -> {
                if (deviceCheckAdapter.selectSet.isEmpty()) return@OnClickListener
                // The selection is cleared only after deleteDevices, because that method iterates
                // this same set.
                deleteDevices(deviceCheckAdapter.selectSet)
                deviceCheckAdapter.selectSet.clear()
                getDeviceList()
            }
            R.id.listEdit -> {
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.deviceList).adapter = deviceCheckAdapter
            }
        }
    }

    private fun addViewListener() {
        for (id in listOf(R.id.listEdit, R.id.listCancel, R.id.listSubmit)) requireView().findViewById<View>(id).setOnClickListener(listener)
        // The adapter reports item menu actions as string tags; any tag not matched here is
        // ignored.
        deviceAdapter.recyclerViewItemListener = object : RecyclerViewItemListener<DeviceEntity> {
            override fun onItemMenuClick(tag: String, position: Int, device: DeviceEntity) {
                when (tag) {
                    "control" -> {
                        startActivity(DeviceUtils.getDeviceIntent(requireContext(), device))
                    }
                    "config" -> {
                        // Passes the device id as a Long extra under "extra"; the !! throws for an
                        // entity without an id.
                        startActivity(
                            Intent(requireContext(), GatewayGroupSetActivity::class.java)
                                .putExtra("extra", device.id!!.toLong())
                        )
                    }
                    "hide" -> {
                        // Hide and show are only written to the database here, and the list is not
                        // reloaded; the next getDeviceList picks the change up.
                        device.hide = 1
                        deviceEntityDao.updateInTx(device)

                    }
                    "show" -> {
                        device.hide = 0
                        deviceEntityDao.updateInTx(device)
                    }
                    "power" -> {
                        deviceControl(device)
                    }
                }
            }

        }
    }

    private fun getDeviceList() {
        deviceData.clear()
        deviceData.addAll(
            HomeDbUtils.getGatewayDeviceList(
                deviceEntityDao,
                homeInfo.homeId,
                (activity as GatewayConfigActivity).gateway.id!!,
                6
            )
        )
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()
        // 2 = empty state, 3 = content state
        requireView().findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }

    /**
     * Sends a power toggle: if checkDevicePower returns false the command value is 1, otherwise 0.
     * The home is re-read from preferences, and nothing is sent if none is stored. The token's !!
     * throws if no user_token is saved.
     */
    fun deviceControl(device: DeviceEntity) {
        LogUtils.error(gson.toJson(device))
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo != null) {
            enqueueCall(
                RetrofitUtils.deviceApi.deviceControl(
                    SPUtils.getInstance().getString("user_token")!!,
                    DeviceControl("SH-COMPANY", homeInfo.deviceSn, device.st, device.si, 1,
                        (if (!DeviceUtils.checkDevicePower(device)
                        ) 1 else 0), device.addr, device.channel, device.brand
                    )
                ), "control"
            )
        }
    }


    /**
     * The "control" call's result arrives here or in onApiResponseError, and neither handler acts
     * on it.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
    }
}
