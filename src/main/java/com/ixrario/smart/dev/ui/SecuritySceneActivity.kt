/*
 * Lets the user build an ordered list of devices for a security task, set each device's controls
 * and return the result to the caller. The list starts from JSON in the "extra" intent string and
 * grows through the device picker, launched with request code selectDevice. Each entry is replaced
 * by the config screen's result, launched with request code configDevice. The adapter shows
 * sceneDeviceList, and drag gestures and the delete menu act on that same list. Confirming is
 * allowed only when every entry has at least one control, and it returns the list plus a
 * per-device command list built from the device database.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.PanelTaskJson
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.PanelSceneDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlideRecyclerView
import com.elvarel.frame.utils.CommonUtils
import java.util.ArrayList

/**
 * @Description: 安防任务
 */
class SecuritySceneActivity : BaseActivity() {


    /**
     * Gets sceneDeviceList at creation; after each change to that list, this code calls
     * notifyDataSetChanged on the adapter.
     */
    private lateinit var sceneDeviceAdapter: PanelSceneDeviceAdapter

    private var sceneDeviceList =ArrayList<SceneDevice>()

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private val selectDevice = 1
    private val configDevice = 2
    /**
     * Index of the entry last opened for editing, -1 until an item is clicked; onItemClick sets it
     * before the config screen starts, and onActivityResult replaces that entry.
     */
    private var editPosition = -1

    private lateinit var deviceEntityDao: DeviceEntityDao

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("安防任务", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("确定", listener)

        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        sceneDeviceAdapter = PanelSceneDeviceAdapter(this, sceneDeviceList)
        findViewById<SlideRecyclerView>(R.id.slideRecycler).adapter = sceneDeviceAdapter

        findViewById<SlideRecyclerView>(R.id.slideRecycler).layoutManager = LinearLayoutManager(this)

        //实现滑动拖动
        val callback = ItemCallback(sceneDeviceAdapter as ItemTouchListener)
        // The cast requires PanelSceneDeviceAdapter to implement ItemTouchListener; otherwise it
        // throws ClassCastException here.
        ItemTouchHelper(callback).attachToRecyclerView(findViewById<SlideRecyclerView>(R.id.slideRecycler))

    }

    override fun showInitData() {
        // Without this extra, or when parsing yields null, the list stays empty.
        val configData = intent.getStringExtra("extra")
        if (configData != null) {
            // TypeToken keeps the generic element type so Gson builds SceneDevice objects rather
            // than generic maps.
            val type = object : TypeToken<ArrayList<SceneDevice>>() {

            }.type
            val list = gson.fromJson<ArrayList<SceneDevice>>(configData, type)
            if (list != null) {
                sceneDeviceList.addAll(list)
                sceneDeviceAdapter.notifyDataSetChanged()
            }
        }

        // State 2 is shown for an empty list and 3 otherwise, the same values removeDevice and
        // showDeviceData set.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)


    }

    /**
     * 处理配置数据
     */
    private fun dealConfigData() {

        var list = ArrayList<PanelTaskJson>()
        var count = 0
        // Inside this loop configDevice names the list entry, shadowing the request-code field of
        // the same name.
        for (configDevice in sceneDeviceList) {
            // A device missing from the database is left out of the command list but stays in the
            // "result" JSON, and count does not advance for it.
            val device = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao,configDevice.deviceId) ?: continue
            // Flattens controlsMap into alternating id/fv pairs in key iteration order, so {5 ->
            // fv 1, 7 -> fv 0} gives [5, 1, 7, 0].
            var fvArray = IntArray(2 * configDevice.controlsMap.size)
            var index = 0
            for (controlId in configDevice.controlsMap.keys) {
                fvArray[index++] = controlId
                fvArray[index++] = configDevice.controlsMap[controlId]!!.fv
            }
            // count++ gives each task its 0-based place among the added tasks, so the list order
            // becomes the task order.
            val panelTaskJson = PanelTaskJson(
                configDevice.deviceId,
                device.st, device.si,device.brand,device.addr,device.channel,
                configDevice.delaySecond,
                fvArray, count++
            )
            list.add(panelTaskJson)
        }
        val data = Intent()
        // The whole edited list, in the same JSON form showInitData reads from "extra".
        data.putExtra("result",gson.toJson(sceneDeviceList))
        // One PanelTaskJson per device found in the database, in list order.
        data.putExtra("cmd",gson.toJson(list))
        setResult(Activity.RESULT_OK,data)
        finish()
    }


    override fun addViewListener() {
        sceneDeviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<SceneDevice> {
            override fun onItemMove(data: ArrayList<SceneDevice>) {
                super.onItemMove(data)
            }

            // Only the "delete" tag is handled; other menu tags do nothing.
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delete" -> {
                        //删除
                        removeDevice(position)
                    }
                }
            }

            override fun onItemClick(position: Int, value: SceneDevice) {
                //本次操作的位置
                editPosition = position
                // The clicked entry goes as a Parcelable extra; onActivityResult reads the edited
                // copy back from the "result" extra.
                startActivityForResult(
                    Intent(this@SecuritySceneActivity, PanelSceneConfigActivity::class.java)
                        .putExtra("extra", value),
                    configDevice
                )
            }
        })
    }


    private val listener = View.OnClickListener { v ->
        CommonUtils.hideSoftInput(this@SecuritySceneActivity, currentFocus)
        // Branches compare the clicked view's id with the ids of the nav icon and the nav right
        // text.
        when (v.id) {
            findViewById<ImageButton>(R.id.navIcon).id -> {
                //设备添加
                startActivityForResult(
                    Intent(this@SecuritySceneActivity, SceneDeviceAddActivity::class.java),
                    selectDevice
                )
            }
            findViewById<TextView>(R.id.navRight).id -> {
                //确定
                var complete = true
                // Any entry with an empty controlsMap blocks confirmation; an empty list passes
                // and returns empty results.
                for (sceneTask in sceneDeviceList) {
                    if (sceneTask.controlsMap.size == 0) {
                        complete = false
                    }
                }
                if (complete) {
                    dealConfigData()
                } else {
                    toast("请设置设备任务")
                }

            }
        }
    }

    /**
     * 移除设备
     */
    private fun removeDevice(position: Int) {
        // The entry is removed only after the user confirms, using the position captured when the
        // menu was clicked.
        ConfirmDialog(this@SecuritySceneActivity, "是否移除该设备？",
            object : DialogConfirmListener {
                override fun onDialogConfirm(result: Boolean, value: Any?) {
                    if (result) {
                        sceneDeviceList.removeAt(position)
                        if (sceneDeviceList.isEmpty()) {
                            findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
                        }
                        sceneDeviceAdapter.notifyDataSetChanged()
                    }
                }
            }).show()
    }

    /**
     * 显示添加进来的设备数据
     */
    private fun showDeviceData(result: ArrayList<Long>) {
        // IDs with no database match are skipped, and a device already in the list is appended
        // again if picked again.
        result.forEach { deviceId ->
            val device = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao,deviceId)
            if(device!=null){
                sceneDeviceList.add(SceneDevice(device))
            }
        }
        if (sceneDeviceList.isEmpty()) {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
        } else {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
        }
        sceneDeviceAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled results and unknown request codes leave the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == selectDevice) {
                data?.let {
                    val result = data.getSerializableExtra("result")
                    if (result != null) {
                        // The cast checks only that the extra is an ArrayList; its elements are
                        // treated as Long device IDs.
                        showDeviceData(result as ArrayList<Long>)
                    }
                }
            } else if (requestCode == configDevice) {
                data?.let {
                    val result = data.getParcelableExtra<SceneDevice>("result")
                    if (result != null) {
                        // Removing and then inserting at the same index keeps the edited entry in
                        // its place.
                        sceneDeviceList.removeAt(editPosition)
                        sceneDeviceList.add(editPosition, result)
                        sceneDeviceAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
