/*
 * Lists the timer tasks of one device and lets the user add, open or delete them. showInitData
 * loads the device from the local DAO using the Long "extra" id. onResume refetches the list with
 * the stored user token, so edits made in DevTimerSetActivity appear on return. Responses arrive
 * in onApiResponseSuccess, keyed by the "list" or "delete" tag, and a successful delete triggers
 * another fetch.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceTimer
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneDel
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.TimerItem
import com.ixrario.smart.dev.ui.adapter.DeviceTimerAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.utils.CommonUtils

import kotlinx.android.synthetic.main.activity_slide_recycler.*

class DevTimerActivity : BaseActivity() {
    private val timerData = arrayListOf<DeviceTimer>()
    private lateinit var timerListAdapter: DeviceTimerAdapter

    private lateinit var deviceDao: DeviceEntityDao
    private lateinit var device: DeviceEntity

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("定时任务", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)

        timerListAdapter = DeviceTimerAdapter(this, timerData)
        slideRecycler.adapter = timerListAdapter
        slideRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    override fun onResume() {
        super.onResume()
        getList()
    }

    // Reads device, so showInitData must have set it before onResume runs, or the lateinit access
    // throws.
    private fun getList() {
        val token = SPUtils.getInstance().getString("user_token")
        // With no stored token, or a null deviceApi, the let yields null and no call object is
        // built for enqueueCall.
        enqueueCall(token?.let { RetrofitUtils.deviceApi?.getTimerList(it, device.deviceId) }, "list")
    }

    override fun showInitData() {
        val deviceId = intent.getLongExtra("extra", 0)
        deviceDao = DbManager.getDaoSession(this).deviceEntityDao
        // unique() expects at most one row with this DeviceId.
        device = deviceDao.queryBuilder().where(DeviceEntityDao.Properties.DeviceId.eq(deviceId))
            .unique()
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this@DevTimerActivity, currentFocus)
        when (it.id) {
            // Matches the nav add icon by its view id and opens the editor with a fresh default
            // task rather than an existing one.
            findViewById<ImageButton>(R.id.navIcon).id -> {
                startActivity(
                    Intent(this, DevTimerSetActivity::class.java)
                        .putExtra("extra", createDefaultTask())
                )
            }
        }
    }

    // Builds the new-task template: id 0, the saved home's id, 08:00 with repeat string "0000000"
    // labelled 仅一次, bound to this device. home_info must already be saved, or the !! throws.
    private fun createDefaultTask(): DeviceTimer {
        val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        val homeId = home!!.homeId
        return DeviceTimer(
            0L,
            homeId,
            TimerItem("08:00", 0, false, "0000000", "仅一次", true),
            SceneDevice(device)
        )
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Clearing first makes each fetch replace the list instead of appending. A null
                // parse result becomes an empty list. Loading state 2 is set when the list is
                // empty, and 3 otherwise.
                timerData.clear()
                val type = object : TypeToken<ArrayList<DeviceTimer>>() {}.type
                timerData.addAll(gson.fromJson<ArrayList<DeviceTimer>>(data, type) ?: arrayListOf())
                timerListAdapter.notifyDataSetChanged()
                if (timerData.isEmpty()) {
                    loadingView.setLoadingState(2)
                } else {
                    loadingView.setLoadingState(3)
                }
            }
            "delete" -> {
                // Shows the server message, then reloads so the removed timer disappears from the
                // list.
                toast(msg)
                getList()
            }
        }
    }

    override fun addViewListener() {
        timerListAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<DeviceTimer> {

            override fun onItemClick(position: Int, value: DeviceTimer) {
                startActivity(
                    Intent(this@DevTimerActivity, DevTimerSetActivity::class.java)
                        .putExtra("extra", value)
                )
            }

            override fun onItemMenuClick(tag: String, position: Int, value: DeviceTimer) {
                when (tag) {
                    "delete" -> {
                        removeTimer(value)
                    }
                }
            }
        })
    }

    // The request is sent only after the dialog confirms. It is keyed by the timer's sceneId and
    // homeId and tagged "delete", so its response reaches the matching branch in
    // onApiResponseSuccess.
    private fun removeTimer(timer: DeviceTimer) {
        ConfirmDialog(this, "是否删除该定时？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    val api = RetrofitUtils.deviceApi
                    val token = SPUtils.getInstance().getString("user_token")
                    val call = api!!.deleteDeviceTimer(token!!, SceneDel(timer.sceneId, timer.homeId))
                    enqueueCall(call, "delete")
                }
            }
        }).show()
    }
}
