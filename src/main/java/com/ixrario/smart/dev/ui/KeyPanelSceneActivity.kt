/*
 * Lets the user edit the task list bound to one panel key and returns it as JSON to the caller.
 * Incoming items are split in two: panel, scene and host entries go into a reorderable list with
 * delay and delete actions, and all other items are kept as a device list that is shown only as a
 * count. Two picker screens replace or merge these lists through onActivityResult. On confirm,
 * both lists are merged and turned into PanelTaskJson commands, and the activity finishes with the
 * edited items and the commands.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.PanelKeyBean
import com.ixrario.smart.dev.model.PanelTaskJson
import com.ixrario.smart.dev.model.SceneDevice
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

class KeyPanelSceneActivity : BaseActivity() {
    // Backing list of the adapter; holds only panel, scene and host entries, so changes here must
    // be followed by a notify call.
    private var sceneData = ArrayList<SceneDevice>()
    // Ordinary devices; not shown row by row, only counted in deviceCount and passed to
    // PanelDeviceListActivity.
    private var deviceList = ArrayList<SceneDevice>()
    private lateinit var panelKey: PanelKeyBean
    private lateinit var sceneDeviceAdapter: PanelSceneDeviceAdapter
    private lateinit var deviceEntityDao: DeviceEntityDao

    // Request codes that onActivityResult uses to tell the device picker result from the scene
    // picker result.
    private val configDevice = 1
    private val selectScene = 3

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_key_panel_scene)
        setNavTitle("按键任务", true)
        setNavRight("确定", listener)

        val daoSession = DbManager.getDaoSession(this)
        deviceEntityDao = daoSession.deviceEntityDao

        // The adapter gets the sceneData instance itself, so later add, remove and clear calls on
        // that list show up after notifyDataSetChanged.
        sceneDeviceAdapter = PanelSceneDeviceAdapter(this, sceneData)
        sceneList.adapter = sceneDeviceAdapter
        sceneList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Attaching ItemTouchHelper with ItemCallback lets rows be dragged, and row order later
        // decides the task index.
        val callback = ItemCallback(sceneDeviceAdapter)
        ItemTouchHelper(callback).attachToRecyclerView(sceneList)

    }

    override fun showInitData() {
        // The "key" extra is required; the !! throws if the caller did not supply it.
        panelKey = intent.getParcelableExtra("key")!!
        // The "extra" string is optional; when it is missing or parses to null, both lists stay
        // empty.
        intent.getStringExtra("extra")?.let { extra ->
            gson.fromJson<ArrayList<SceneDevice>>(
                extra,
                object : TypeToken<ArrayList<SceneDevice>>() {}.type
            )?.let {
                getSceneList(it)
            }
        }
    }

    // Sorts each item by type. For example, types [scene, light, host] put scene and host into
    // sceneData and light into deviceList, so the count shows "1个".
    private fun getSceneList(data: ArrayList<SceneDevice>) {
        for (item in data) {
            if (item.type == "panel" || item.type == "scene" || item.type == "host") {
                sceneData.add(item)
            } else {
                deviceList.add(item)
            }
        }

        deviceCount.text = "${deviceList.size}个"
        sceneDeviceAdapter.notifyDataSetChanged()
    }


    /***
     * 事件处理
     * */
    override fun addViewListener() {
        taskDevice.setOnClickListener(listener)
        addParam.setOnClickListener(listener)

        sceneDeviceAdapter.recyclerViewItemListener = object :
            RecyclerViewItemListener<SceneDevice> {
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delay" -> {
                        // The position is captured when the menu is tapped, and the chosen delay
                        // is written to that row when the dialog reports it.
                        DelaySetDialog(this@KeyPanelSceneActivity, object : DelaySetListener {
                            override fun onDelaySet(second: Long, display: String) {
                                sceneData[position].delaySecond = second
                                sceneData[position].delayDisplay = display
                                sceneDeviceAdapter.notifyDataSetChanged()
                            }
                        }).show()
                    }
                    "delete" -> {
                        // Removal happens only after the user confirms in the dialog.
                        removeDevice(position)
                    }
                }
            }

            override fun onItemClick(position: Int, value: SceneDevice) {
            }
        }
    }

    /***
     * 删除设备
     */
    fun removeDevice(position: Int) {
        ConfirmDialog(
            this,
            "是否移除该情景？",
            object : DialogConfirmListener {
                override fun onDialogConfirm(result: Boolean, value: Any?) {
                    if (result) {
                        sceneData.removeAt(position)
                        sceneDeviceAdapter.notifyDataSetChanged()
                    }
                }
            }
        ).show()
    }

    // Shared click handler for the two buttons and for the nav-right confirm button; the soft
    // keyboard is hidden first on every click.
    private var listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            R.id.taskDevice -> {
                startActivityForResult(
                    Intent(this, PanelDeviceListActivity::class.java)
                        .putExtra("extra", deviceList),
                    configDevice
                )
            }
            R.id.addParam -> {
                startActivityForResult(
                    Intent(this, SelectSceneActivity::class.java)
                        .putExtra("key", panelKey)
                        .putExtra("extra", sceneData), selectScene

                )
            }
            R.id.navRight -> {
                // With nothing configured, returns empty JSON arrays for both "result" and "cmd"
                // and skips dealConfigData.
                if (sceneData.size <= 0 && deviceList.size <= 0) {
                    val intent = Intent()
                    intent.putExtra("result", gson.toJson(ArrayList<SceneDevice>()))
                    intent.putExtra("cmd", gson.toJson(ArrayList<PanelTaskJson>()))
                    setResult(RESULT_OK, intent)
                    finish()
                    return@OnClickListener
                }

                // Devices come first and scene entries follow, in their dragged order; the index
                // of each item in this combined list becomes the task index.
                val list = ArrayList<SceneDevice>()
                list.addAll(deviceList)
                list.addAll(sceneData)
                dealConfigData(sceneDeviceList = list)
            }
        }
    }

    // Builds one PanelTaskJson per usable item. Panel, scene and host map to si 0, 1 and 2 with st
    // 99999, taking addr and channel from productId and typeId. Other items take st, si, brand,
    // addr and channel from the stored device record. An item that is not uploaded or not found
    // only triggers a toast. It still uses up its index and stays in the "result" JSON.
    private fun dealConfigData(sceneDeviceList: ArrayList<SceneDevice>) {
        val taskJsonList = ArrayList<PanelTaskJson>()

        sceneDeviceList.forEachIndexed { index, item ->
            when (item.type) {
                "panel" -> {
                    taskJsonList.add(
                        PanelTaskJson(
                            deviceId = item.deviceId,
                            st = 99999,
                            si = 0,
                            brand = 0,
                            addr = item.productId.toInt(),
                            channel = item.typeId.toInt(),
                            delay = item.delaySecond,
                            cmd = intArrayOf(),
                            index = index
                        )
                    )
                }
                "scene" -> {
                    taskJsonList.add(
                        PanelTaskJson(
                            deviceId = item.deviceId,
                            st = 99999,
                            si = 1,
                            brand = 0,
                            addr = item.productId.toInt(),
                            channel = item.typeId.toInt(),
                            delay = item.delaySecond,
                            cmd = intArrayOf(),
                            index = index
                        )
                    )
                }
                "host" -> {
                    taskJsonList.add(
                        PanelTaskJson(
                            deviceId = item.deviceId,
                            st = 99999,
                            si = 2,
                            brand = 0,
                            addr = item.productId.toInt(),
                            channel = item.typeId.toInt(),
                            delay = item.delaySecond,
                            cmd = intArrayOf(),
                            index = index
                        )
                    )
                }
                else -> {
                    item.deviceId.let {
                        // A deviceId of 0 means the device has no stored record to look up, so the
                        // user is told it was not uploaded.
                        if (item.deviceId != 0L) {
                            val deviceEntity =
                                HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, item.deviceId)
                            deviceEntity?.let {
                                // Flattens controlsMap into key, value pairs in the map's
                                // iteration order. For example, {1 → fv 100, 2 → fv 0} gives [1,
                                // 100, 2, 0].
                                val queryData = IntArray(item.controlsMap.size * 2)
                                var que = 0
                                for (key in item.controlsMap.keys) {
                                    queryData[que++] = key
                                    queryData[que++] = item.controlsMap[key]!!.fv
                                }
                                taskJsonList.add(
                                    PanelTaskJson(
                                        deviceId = item.deviceId,
                                        st = deviceEntity.st,
                                        si = deviceEntity.si,
                                        brand = deviceEntity.brand,
                                        addr = deviceEntity.addr,
                                        channel = deviceEntity.channel,
                                        delay = item.delaySecond,
                                        cmd = queryData,
                                        index = index
                                    )
                                )
                            } ?: toast("无效设备：${item.deviceName}")
                        } else {
                            toast("${item.deviceName}未上传")
                        }
                    }
                }
            }
        }

        val intent = Intent()
        // "result" carries the full merged list for re-editing, and "cmd" carries only the tasks
        // that could be built.
        intent.putExtra("result", gson.toJson(sceneDeviceList))
        intent.putExtra("cmd", gson.toJson(taskJsonList))
        setResult(RESULT_OK, intent)
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == configDevice) {
                data?.let {
                    // A non-null list from the device picker replaces deviceList entirely and
                    // refreshes the count.
                    val result = it.getParcelableArrayListExtra<SceneDevice>("result")
                    result?.let {
                        deviceList.clear()
                        deviceList.addAll(it)
                        deviceCount.text = "${deviceList.size}个"
                    }
                }
            } else if (requestCode == selectScene) {
                data?.getSerializableExtra("result")?.let {
                    // The scene picker returns a serialized map keyed as
                    // deviceId-productId-typeId.
                    addSelectScene(it as HashMap<String, SceneDevice>)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Reconciles sceneData with the picker's selection. An existing entry whose key is still
    // selected keeps its position, delay and order, and its key is removed from the map so it is
    // not added twice. Entries not selected are dropped, and whatever is left in the map is
    // appended. For example, with sceneData [A, B] and selection {A, C}, the result is [A, C]. The
    // passed map is modified.
    private fun addSelectScene(selectedScenes: HashMap<String, SceneDevice>) {
        val deletedList = ArrayList<SceneDevice>()
        for (sceneDevice in sceneData) {
            if (sceneDevice.type == "panel" || sceneDevice.type == "scene" || sceneDevice.type == "host") {
                val key = "${sceneDevice.deviceId}-${sceneDevice.productId}-${sceneDevice.typeId}"
                if (selectedScenes.containsKey(key)) {
                    selectedScenes.remove(key)
                } else {
                    deletedList.add(sceneDevice)
                }
            }
        }
        sceneData.removeAll(deletedList)
        sceneData.addAll(selectedScenes.values)
        sceneDeviceAdapter.notifyDataSetChanged()
    }

}
