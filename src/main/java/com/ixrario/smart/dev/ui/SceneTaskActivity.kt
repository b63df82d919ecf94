/*
 * Edits a scene task made of two lists: device tasks picked in PanelDeviceListActivity and scene,
 * host or panel tasks picked in SelectSceneActivity. The lists are restored from the "extra"
 * parcel's JSON when the screen opens. Device tasks show only as a count, while scene tasks fill a
 * RecyclerView with an ItemTouchHelper attached. Sub-screen results come back through
 * onActivityResult, which replaces the device list or merges the scene selection. The confirm
 * button packs both lists, plus derived PanelTaskJson lists, into a SceneTaskParcelize returned
 * under "result" before finishing.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.PanelTaskJson
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.SceneTaskParcelize
import com.ixrario.smart.dev.ui.adapter.PanelSceneDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_key_panel_scene.*

class SceneTaskActivity : BaseActivity() {


    private lateinit var sceneDeviceAdapter: PanelSceneDeviceAdapter

    // This same list instance is handed to the adapter in setLayout, so edits are made in place
    // and followed by notifyDataSetChanged rather than by assigning a new list.
    private var sceneData = ArrayList<SceneDevice>()

    // Device tasks; only their count is shown, and the whole list is sent to and replaced from
    // PanelDeviceListActivity.
    private var deviceData = ArrayList<SceneDevice>()

    private lateinit var deviceEntityDao: DeviceEntityDao

    // Request codes that onActivityResult uses to tell the two sub-screen results apart.
    private val configDevice = 1
    private val selectScene = 3

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@SceneTaskActivity, currentFocus)
            when (v.id) {
                R.id.taskDevice -> {
                    startActivityForResult(Intent(this@SceneTaskActivity, PanelDeviceListActivity::class.java).putExtra("extra", deviceData), configDevice)
                }
                R.id.addParam -> {
                    startActivityForResult(Intent(this@SceneTaskActivity, SelectSceneActivity::class.java).putExtra("extra", sceneData), selectScene)
                }
                R.id.navRight -> {
                    // With both lists empty, nothing needs converting, so all four JSON fields are
                    // serialized empty lists ("[]").
                    if (sceneData.size > 0 || deviceData.size > 0) {
                        dealConfigData()
                    } else {
                        var deviceJson = gson.toJson(deviceData)
                        var panelJson = gson.toJson(ArrayList<PanelTaskJson>())
                        var sceneJson = gson.toJson(sceneData)
                        var sceneTaskJson = gson.toJson(ArrayList<PanelTaskJson>())
                        val parcelize = SceneTaskParcelize(deviceJson, panelJson, sceneJson, sceneTaskJson)
                        val intent = Intent()
                        intent.putExtra("result", parcelize)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_key_panel_scene)
        setNavTitle("场景任务", true)
        setNavRight("确定", listener)
        var session = DbManager.getDaoSession(this)
        deviceEntityDao = session.deviceEntityDao
        sceneDeviceAdapter = PanelSceneDeviceAdapter(this, sceneData)
        sceneList.adapter = sceneDeviceAdapter
        sceneList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        ItemTouchHelper(ItemCallback(sceneDeviceAdapter)).attachToRecyclerView(sceneList)
    }

    override fun showInitData() {
        // Without an incoming parcel both lists stay empty.
        val parcelJson = intent.getParcelableExtra<SceneTaskParcelize>("extra") ?: return
        //解析设备任务
        val getDeviceType = object : TypeToken<ArrayList<SceneDevice>>() {}.type
        // Device tasks and scene tasks are parsed from two separate JSON fields with the same list
        // type; a null parse leaves that list untouched.
        val deviceItem = gson.fromJson<ArrayList<SceneDevice>>(parcelJson.taskJson, getDeviceType)
        //先恢复设备任务
        if (deviceItem != null) {
            deviceData.addAll(deviceItem)
            // The label is the count plus a unit suffix, e.g. three devices gives "3个".
            deviceCount.text = deviceData.size.toString() + "个"
        }
        val sceneItem = gson.fromJson<ArrayList<SceneDevice>>(parcelJson.sceneJson, getDeviceType)
        //再恢复情景任务
        if (sceneItem != null) {
            sceneData.addAll(sceneItem)
            sceneDeviceAdapter.notifyDataSetChanged()
        }
    }


    // Each device task is turned into a PanelTaskJson using its stored device record. A device
    // that is missing from the database is skipped with a toast but stays in deviceJson. Because
    // index is the position in deviceData, a skip leaves a gap: if item 1 of 3 is missing, the
    // indices written are 0 and 2.
    private fun dealConfigData() {

        val deviceItem = ArrayList<PanelTaskJson>()
        deviceData.forEachIndexed { index, e ->
            val db = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, e.deviceId)
            if (db != null) {
                // Flattens controlsMap into alternating key and fv pairs, e.g. {1→fv 0, 2→fv 5}
                // gives [1, 0, 2, 5]; the pair order follows the map's key iteration order.
                val data = IntArray(e.controlsMap.size * 2)
                val controls = e.controlsMap.keys
                var num = 0
                controls.forEach {
                    data[num++] = it
                    data[num++] = e.controlsMap[it]!!.fv
                }
                val item = PanelTaskJson(e.deviceId, db.st, db.si, db.brand, db.addr, db.channel, e.delaySecond, data, index)
                deviceItem.add(item)
            } else {
                toast("无效设备：" + e.deviceName)
            }
        }

        //待处理情景任务
        val sceneItem = ArrayList<PanelTaskJson>()
        // The entry type picks the third argument: "scene" gives 1, "host" gives 2, "panel" gives
        // 0. Entries of any other type are left out of sceneTaskJson but still appear in
        // sceneJson, and their index values are not reused.
        sceneData.forEachIndexed { index, e ->
            when (e.type) {
                "scene" -> {//场景
                    val data = IntArray(0)
                    val item = PanelTaskJson(e.deviceId, 99999, 1, 0, e.productId.toInt(), e.typeId.toInt(), e.delaySecond, data, index)
                    sceneItem.add(item)
                }
                "host" -> {//机主
                    val data = IntArray(0)
                    val item = PanelTaskJson(e.deviceId, 99999, 2, 0, e.productId.toInt(), e.typeId.toInt(), e.delaySecond, data, index)
                    sceneItem.add(item)
                }
                "panel" -> {//情景面板
                    val data = IntArray(0)
                    val item = PanelTaskJson(e.deviceId, 99999, 0, 0, e.productId.toInt(), e.typeId.toInt(), e.delaySecond, data, index)
                    sceneItem.add(item)
                }
            }
        }

        // The raw lists travel alongside the derived PanelTaskJson lists in one parcel.
        val deviceJson = gson.toJson(deviceData)
        val panelJson = gson.toJson(deviceItem)
        val sceneJson = gson.toJson(sceneData)
        val sceneTaskJson = gson.toJson(sceneItem)
        val parcelize = SceneTaskParcelize(deviceJson, panelJson, sceneJson, sceneTaskJson)
        val intent = Intent()
        intent.putExtra("result", parcelize)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun addViewListener() {
        taskDevice.setOnClickListener(listener)
        addParam.setOnClickListener(listener)
        // Row menu tags: "delete" asks for confirmation before removing, and "delay" opens a
        // dialog that sets the delay on that row.
        sceneDeviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<SceneDevice> {
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delete" -> {
                        removeDevice(position)
                    }
                    "delay" -> {
                        DelaySetDialog(this@SceneTaskActivity, object : DelaySetListener {
                            override fun onDelaySet(second: Long, display: String) {
                                // The position is the one captured when the menu was tapped; the
                                // delay and its display text are both stored on the item.
                                sceneData[position].delaySecond = second
                                sceneData[position].delayDisplay = display
                                sceneDeviceAdapter.notifyDataSetChanged()
                            }
                        }).show()
                    }
                }
            }
        })
    }


    // The list changes only if the user confirms; cancelling leaves sceneData as it was.
    fun removeDevice(position: Int) {
        ConfirmDialog(this, "是否移除该情景？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    sceneData.removeAt(position)
                    sceneDeviceAdapter.notifyDataSetChanged()
                }
            }
        }).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // A device result replaces the whole list; a missing extra keeps the previous list.
            if (requestCode == configDevice && data != null) {
                val item = data.getParcelableArrayListExtra<SceneDevice>("result")
                if (item != null) {
                    deviceData.clear()
                    deviceData.addAll(item)
                    deviceCount.text = deviceData.size.toString() + "个"
                }
            } else if (requestCode == selectScene && data != null) {
                val item = data.getSerializableExtra("result")
                if (item != null) {
                    // The selection map is keyed by "deviceId-productId-typeId", the same key
                    // addSelectScene builds.
                    addSelectScene(item as HashMap<String, SceneDevice>)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Merges the selection into sceneData. Existing entries whose key is still selected stay in
    // place with their delay, and are removed from the map so they are not added twice. Entries no
    // longer selected are dropped, and what is left in the map is appended. Example: current [A,
    // B] with selection {A, C} gives [A, C]. The passed map is changed, and appended items follow
    // HashMap iteration order.
    private fun addSelectScene(it: HashMap<String, SceneDevice>) {
        val remove = ArrayList<SceneDevice>()
        sceneData.forEach { e ->
            val pk = e.deviceId.toString() + "-" + e.productId + "-" + e.typeId
            if (it.containsKey(pk)) {
                it.remove(pk)
            } else {
                remove.add(e)
            }
        }
        sceneData.removeAll(remove)
        sceneData.addAll(it.values)
        sceneDeviceAdapter.notifyDataSetChanged()
    }

}
