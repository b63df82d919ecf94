/*
 * Lists a gateway's sub-devices from the local database in a three-column grid and lets the user
 * act on them. One shared list backs two adapters. The normal adapter's item menu shows or hides a
 * device, opens its settings or control screen, or sends a power command. The check adapter is
 * used in edit mode to pick devices for deletion. Switching modes only swaps which adapter the
 * grid uses, and getDeviceList refills the shared list on every resume and after a deletion.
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
import com.ixrario.smart.dev.ui.DeviceSetActivity
import com.ixrario.smart.dev.ui.GatewayConfigActivity
import com.ixrario.smart.dev.ui.adapter.DeviceCheckRecyclerAdapter
import com.ixrario.smart.dev.ui.adapter.DeviceListRecyclerAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView

class GatewayDeviceFragment : BaseFragment() {

    private lateinit var deviceEntityDao: DeviceEntityDao
    /**
     * Loaded once in onViewCreated; deleteDevices and getDeviceList both filter by its homeId, so
     * neither may run before the view is created.
     */
    private lateinit var homeInfo: HomeBean

    //全部入网设备
    private val deviceData = ArrayList<DeviceEntity>()

    /**
     * Both adapters wrap the same deviceData instance, so one refill followed by two notify calls
     * keeps either grid mode current.
     */
    private lateinit var deviceAdapter: DeviceListRecyclerAdapter
    private lateinit var deviceCheckAdapter: DeviceCheckRecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gateway_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertion makes stored "home_info" in preferences a precondition for
        // creating this view; without it the fragment throws here.
        homeInfo =
            SPUtils.getInstance()
                .getJsonInfo("home_info", HomeBean::class.java)!!
        deviceEntityDao = DbManager.getDaoSession(requireContext()).deviceEntityDao
        // Adapters must exist before addViewListener, which assigns the item listener to
        // deviceAdapter; touching the lateinit field earlier would throw.
        deviceAdapter = DeviceListRecyclerAdapter(requireContext(), deviceData)
        deviceCheckAdapter = DeviceCheckRecyclerAdapter(requireContext(), deviceData)
        requireView().findViewById<RecyclerView>(R.id.deviceList).adapter = deviceAdapter
        requireView().findViewById<RecyclerView>(R.id.deviceList).layoutManager =
            GridLayoutManager(requireContext(), 3)

        addViewListener()
    }

    /**
     * Edit mode hides listEdit, shows listMenu and puts the check adapter on the grid; done
     * reverses all three.
     */
    private val listener = View.OnClickListener {
        when (it.id) {
            R.id.listDone -> {
                // Clearing the selection here means the next edit session starts with nothing
                // checked.
                deviceCheckAdapter.selectSet.clear()
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.deviceList).adapter =
                    deviceAdapter
            }

            R.id.listEdit -> {
                requireView().findViewById<TextView>(R.id.listEdit).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.listMenu).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.deviceList).adapter =
                    deviceCheckAdapter
            }

            R.id.listDel -> {
                if (deviceCheckAdapter.selectSet.isEmpty()) {
                    toast("请选择设备")
                    return@OnClickListener
                }
                ConfirmDialog(requireContext(), "是否删除选中设备？", object : DialogConfirmListener {
                    override fun onDialogConfirm(result: Boolean, value: Any?) {
                        if (result) {
                            // deleteDevices receives the same set object, so it must run before
                            // the clear; swapping the two lines would query with an empty set and
                            // update no rows.
                            deleteDevices(deviceCheckAdapter.selectSet)
                            deviceCheckAdapter.selectSet.clear()
                            SPUtils.getInstance()
                                .setLong("device_change", System.currentTimeMillis())
                            // After the database write and the change time saved under
                            // "device_change", the grid is rebuilt from the database rather than
                            // edited in place.
                            getDeviceList()
                            toast("删除成功")
                        }
                    }
                }).show()
            }
        }
    }

    /**
     * Matches rows whose id is in the set and whose homeId is the current home, sets each flag to
     * -1 and writes them back in one transaction; rows are updated, not removed. Example: with set
     * {5, 9} where only device 5 belongs to this home, only device 5 is updated.
     */
    fun deleteDevices(deviceIdSet: HashSet<Long>) {
        val deviceList = deviceEntityDao.queryBuilder()
            .where(
                DeviceEntityDao.Properties.Id.`in`(deviceIdSet),
                DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId)
            )
            .list()
            ?: return
        for (deviceEntity in deviceList) {
            deviceEntity.flag = -1
        }
        deviceEntityDao.updateInTx(deviceList)
    }

    private fun addViewListener() {
        requireView().findViewById<TextView>(R.id.listEdit).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDone).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.listDel).setOnClickListener(listener)

        deviceAdapter.recyclerViewItemListener = object :
            RecyclerViewItemListener<DeviceEntity> {
            // The tag picks the action from the item menu; any tag not listed falls through and
            // does nothing.
            override fun onItemMenuClick(tag: String, position: Int, value: DeviceEntity) {
                when (tag) {
                    "show" -> {
                        // The show and hide actions write hide as 0 or 1 and persist that single
                        // entity at once; the list is not reloaded here.
                        value.hide = 0
                        deviceEntityDao.updateInTx(value)
                    }

                    "hide" -> {
                        value.hide = 1
                        deviceEntityDao.updateInTx(value)
                    }

                    "config" -> {
                        startActivity(
                            Intent(requireContext(), DeviceSetActivity::class.java)
                                .putExtra(
                                    "extra",
                                    value.id!!
                                )
                        )
                    }

                    "power" -> {
                        deviceControl(value)
                    }

                    "control" -> {
                        startActivity(DeviceUtils.getDeviceIntent(requireContext(), value))
                    }
                }
            }
        }
    }

    /**
     * Sends a toggle: the switch value is 1 when DeviceUtils.checkDevicePower returns false and 0
     * when it returns true. The gateway serial comes from a fresh read of "home_info", and nothing
     * is sent if it is absent. A stored "user_token" is required. The reply comes back through the
     * API callbacks with tag "control".
     */
    fun deviceControl(device: DeviceEntity) {
        LogUtils.error(gson.toJson(device))
        val homeInfo =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
                ?: return
        enqueueCall(
            RetrofitUtils.deviceApi
                .deviceControl(
                    SPUtils.getInstance().getString("user_token")!!,
                    DeviceControl(
                        "SH-COMPANY",
                        homeInfo.deviceSn,
                        device.st,
                        device.si,
                        1,
                        if (!DeviceUtils.checkDevicePower(device)) 1 else 0,
                        device.addr,
                        device.channel,
                        device.brand
                    )
                ), "control"
        )
    }

    /**
     * Clears and refills the shared list for this home and the host's gateway id; the cast throws
     * if the host is not a GatewayConfigActivity.
     */
    public fun getDeviceList() {
        deviceData.clear()
        //网关全部子设备
        deviceData.addAll(
            HomeDbUtils.getGatewayDeviceList(
                deviceEntityDao,
                homeInfo.homeId,
                (activity as GatewayConfigActivity).gateway.id!!,
                4
            )
        )
        // Both adapters are notified because either one may be attached to the grid at this
        // moment.
        deviceAdapter.notifyDataSetChanged()
        deviceCheckAdapter.notifyDataSetChanged()
        // 2: no data, 3: loaded
        requireView().findViewById<LoadingView>(R.id.loadingView)
            .setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {

    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {

    }

    /**
     * Reloads on every resume, so the grid reflects database changes made while another screen was
     * in front.
     */
    override fun onResume() {
        super.onResume()
        getDeviceList()
    }
}
