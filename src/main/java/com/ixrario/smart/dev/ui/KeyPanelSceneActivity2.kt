/*
 * Lets the user build an ordered list of tasks for one panel key and hands it back to the calling
 * screen. showInitData loads the incoming key and any existing list, which arrives as JSON.
 * Entries are then added through SceneDeviceCheckActivity or SelectSceneActivity, configured
 * through dialogs or SceneDeviceConfigActivity, reordered by drag, and delayed or deleted from the
 * item menu. Every path changes sceneDeviceList in place and then refreshes the adapter, which
 * displays that same list object. The confirm button checks the list, and dealConfigData packs it
 * into PanelTaskJson commands and returns both with RESULT_OK.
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
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.PanelKeyBean
import com.ixrario.smart.dev.model.PanelTaskJson
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.PanelSceneDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.DeviceTaskListener
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.ui.widget.Lamp2ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp3ConfigDialog
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.SlideRecyclerView
import com.elvarel.frame.utils.CommonUtils

@Deprecated("备份")
class KeyPanelSceneActivity2 : BaseActivity() {
    /**
     * Set from the required "key" extra in showInitData and forwarded unchanged to
     * SelectSceneActivity.
     */
    lateinit var panelKey: PanelKeyBean
    /**
     * The adapter is built on this same instance, so the list must be changed in place rather than
     * replaced for notifyDataSetChanged to show the edits.
     */
    var sceneDeviceList = ArrayList<SceneDevice>()
    lateinit var sceneDeviceAdapter: PanelSceneDeviceAdapter
    /**
     * Request codes 1, 2 and 3 tell onActivityResult which child screen is answering.
     */
    val selectDevice = 1
    private val configDevice = 2
    val selectScene = 3
    /**
     * Row being edited, -1 until an item is opened; the configDevice result is written back at
     * this position.
     */
    var editPosition = -1
    private lateinit var deviceEntityDao: DeviceEntityDao

    /**
     * Builds the list UI before showInitData fills it; the ItemTouchHelper drives drags through
     * ItemCallback on the same adapter the list shows.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("按键任务", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("确定", listener)
        // Fetched here because configTask, dealConfigData and showDeviceData all look devices up
        // by id through this dao.
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        // 初始化为拖动排序列表
        sceneDeviceAdapter = PanelSceneDeviceAdapter(this, sceneDeviceList)
        findViewById<SlideRecyclerView>(R.id.slideRecycler).adapter = sceneDeviceAdapter
        findViewById<SlideRecyclerView>(R.id.slideRecycler).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val callback = ItemCallback(sceneDeviceAdapter)
        ItemTouchHelper(callback).attachToRecyclerView(findViewById<SlideRecyclerView>(R.id.slideRecycler))
    }

    /**
     * The !! makes the "key" extra mandatory, while "extra" is optional; the loading view is set
     * to 2 when nothing was loaded and 3 otherwise.
     */
    override fun showInitData() {
        panelKey = intent.getParcelableExtra("key")!!
        intent.getStringExtra("extra")?.apply {
            // TypeToken keeps the generic ArrayList<SceneDevice> type, so Gson builds SceneDevice
            // elements rather than generic maps.
            val listType = object : TypeToken<ArrayList<SceneDevice>>() {}.type
            gson.fromJson<ArrayList<SceneDevice>>(this, listType)?.let {
                sceneDeviceList.addAll(it)
                sceneDeviceAdapter.notifyDataSetChanged()
            }
        }
        if (sceneDeviceList.isEmpty()) {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
        } else {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
        }
    }

    /**
     * Shared by the nav icon and the nav-right text; the keyboard is hidden first, then the
     * clicked view's id picks the action.
     */
    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            findViewById<ImageButton>(R.id.navIcon).id -> {
                MenuListDialog<String>(this)
                    .setMenuItems(arrayListOf("添加设备", "关联情景"), object :
                        MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(value: String, position: Int) {
                            // Menu position 0 selects devices and is answered under selectDevice;
                            // any other position opens scene selection with the panel key and the
                            // current panel, scene and host entries.
                            if (position == 0) {
                                startActivityForResult(
                                    Intent(
                                        this@KeyPanelSceneActivity2,
                                        SceneDeviceCheckActivity::class.java
                                    ), selectDevice
                                )
                            } else {
                                // 情景选择，传入panelKey；
                                startActivityForResult(
                                    Intent(this@KeyPanelSceneActivity2, SelectSceneActivity::class.java)
                                        .putExtra("key", panelKey)
                                        .putExtra("extra", getSceneList()), selectScene
                                )
                            }
                        }

                    }).show()
            }
            findViewById<TextView>(R.id.navRight).id -> {
                // Every entry whose type is not panel, scene or host needs at least one control.
                // For example, a lamp with an empty controlsMap blocks saving and shows a toast,
                // while a scene entry with no controls passes.
                var allConfig = true
                sceneDeviceList.forEach { device ->
                    if (device.type !in arrayOf("panel", "scene", "host") && device.controlsMap.size == 0) {
                        allConfig = false
                    }
                }
                if (allConfig) {
                    dealConfigData()
                } else {
                    toast("请设置设备任务")
                }

            }
        }
    }

    /**
     * Returns a new list holding only the panel, scene and host entries in list order;
     * sceneDeviceList itself is not changed.
     */
    fun getSceneList(): ArrayList<SceneDevice> {
        val list = ArrayList<SceneDevice>()
        sceneDeviceList.forEach {
            if (it.type == "panel" || it.type == "scene" || it.type == "host") {
                list.add(it)
            }
        }
        return list
    }

    /**
     * Turns each entry into one PanelTaskJson and passes the entry's list index as the last
     * argument, so the drag-sorted order travels with the commands. Panel, scene and host entries
     * use a fixed 99999 with 0, 1 or 2 respectively, plus their productId and typeId as ints and
     * an empty value array.
     */
    fun dealConfigData() {
        val panelTaskList = ArrayList<PanelTaskJson>()
        sceneDeviceList.forEachIndexed { index, device ->
            when (device.type) {
                "panel" -> {
                    panelTaskList.add(
                        PanelTaskJson(
                            device.deviceId, 99999, 0,
                            0, device.productId.toInt(), device.typeId.toInt(), device.delaySecond,
                            intArrayOf(), index
                        )
                    )
                }
                "scene" -> {
                    panelTaskList.add(
                        PanelTaskJson(
                            device.deviceId, 99999, 1,
                            0, device.productId.toInt(), device.typeId.toInt(), device.delaySecond,
                            intArrayOf(), index
                        )
                    )
                }
                "host" -> {
                    panelTaskList.add(
                        PanelTaskJson(
                            device.deviceId, 99999, 2,
                            0, device.productId.toInt(), device.typeId.toInt(), device.delaySecond,
                            intArrayOf(), index
                        )
                    )
                }
                else -> {
                    // 查询设备
                    val deviceEntity = HomeDbUtils.getDeviceByDeviceId(
                        deviceEntityDao,
                        device.deviceId
                    )!!
                    // Flattens the controls into key/value pairs: a map {1 → fv 1, 3 → fv 50}
                    // becomes [1, 1, 3, 50], following the map's key iteration order.
                    val fvMap = IntArray(device.controlsMap.size * 2)
                    var mapIndex = 0
                    for (key in device.controlsMap.keys) {
                        fvMap[mapIndex++] = key
                        fvMap[mapIndex++] = device.controlsMap[key]!!.fv
                    }
                    // Other entries must still exist in the database, since the lookup above uses
                    // !!; st, si, brand, addr and channel come from the stored device, and the
                    // delay and controls come from the entry.
                    deviceEntity.apply {
                        panelTaskList.add(
                            PanelTaskJson(
                                device.deviceId, st, si,
                                brand, addr, channel, device.delaySecond, fvMap, index
                            )
                        )
                    }
                }
            }
        }
        // The caller receives the edited list under "result" and the commands under "cmd", both as
        // JSON strings.
        val data = Intent()
        data.putExtra("result", gson.toJson(sceneDeviceList))
        data.putExtra("cmd", gson.toJson(panelTaskList))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * A tap on a panel, scene or host entry reopens scene selection, and any other entry goes to
     * configTask. editPosition is recorded first so a later configDevice result replaces the right
     * row.
     */
    override fun addViewListener() {
        sceneDeviceAdapter.recyclerViewItemListener = object :
            RecyclerViewItemListener<SceneDevice> {
            override fun onItemClick(position: Int, value: SceneDevice) {
                editPosition = position
                if (value.type == "panel" || value.type == "scene" || value.type == "host") {
                    // 情景选择，传入panelKey；
                    startActivityForResult(
                        Intent(this@KeyPanelSceneActivity2, SelectSceneActivity::class.java)
                            .putExtra("extra", getSceneList())
                            .putExtra("key", panelKey), selectScene
                    )
                } else {
                    // 设备配置，查询设备类型
                    configTask(position, value)
                }
            }

            // Only the tags "delete" and "delay" act; any other tag is ignored.
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delete" -> {
                        removeDevice(position)
                    }
                    "delay" -> {
                        // The chosen delay and its display text are written onto the entry at the
                        // captured position, then the list is redrawn.
                        DelaySetDialog(this@KeyPanelSceneActivity2, object : DelaySetListener {
                            override fun onDelaySet(second: Long, display: String) {
                                sceneDeviceList[position].delaySecond = second
                                sceneDeviceList[position].delayDisplay = display
                                sceneDeviceAdapter.notifyDataSetChanged()
                            }

                        }).show()
                    }
                }
            }

        }
    }

    /**
     * Function: 配置设备；
     */
    fun configTask(position: Int, sd: SceneDevice) {
        // 查询设备
        val deviceEntity = HomeDbUtils.getDeviceByDeviceId(
            deviceEntityDao,
            sd.deviceId
        )
        // A device missing from the database only shows a toast; otherwise its type description
        // decides how it is configured.
        if (null != deviceEntity) {
            val type = DeviceUtils.getTypeDesc(deviceEntity)
            // For L1, menu item 0 stores control 1 with fv 1 and item 1 stores control 1 with fv
            // 0, replacing any earlier value under key 1.
            if ("L1" == type) {
                // 开关
                MenuListDialog<String>(this).setMenuItems(arrayListOf("开", "关"),
                    object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(value: String, index: Int) {
                            sceneDeviceList[position].controlsMap[1] =
                                if (index == 0) ControlFv("开关", 1, "", "打开") else ControlFv(
                                    "开关", 0, "",
                                    "关闭"
                                )
                            sceneDeviceAdapter.notifyDataSetChanged()
                        }
                    }).show()
            } else if ("L2" == type) {
                // L2 and L3 dialogs receive the entry's controlsMap object itself, and the
                // callback ignores its cmd argument and only refreshes, so an edit appears only if
                // it is made in that shared map.
                Lamp2ConfigDialog(
                    this,
                    sceneDeviceList[position].controlsMap,
                    object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            sceneDeviceAdapter.notifyDataSetChanged()
                        }
                    }).show()
            } else if ("L3" == type) {
                Lamp3ConfigDialog(
                    this,
                    sceneDeviceList[position].controlsMap,
                    object : DeviceTaskListener {
                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                            sceneDeviceAdapter.notifyDataSetChanged()
                        }
                    }).show()
            } else {
                // 进入设备配置界面
                editPosition = position
                // Other types are edited in SceneDeviceConfigActivity; the SceneDevice it returns
                // replaces the entry at editPosition in onActivityResult.
                startActivityForResult(
                    Intent(this, SceneDeviceConfigActivity::class.java)
                        .putExtra("extra", sd), configDevice
                )
            }
        } else {
            toast("设备数据异常")
        }
    }

    /**
     * Deletes only after confirmation; only an emptied list changes the loading view, to 2, and a
     * list that still has entries keeps its current state.
     */
    fun removeDevice(position: Int) {
        ConfirmDialog(this, "是否移除该任务？", object : DialogConfirmListener {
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
     * 将选择的设备进行展示；
     */
    private fun showDeviceData(set: ArrayList<Long>) {
        // Each selected id is looked up and ids with no stored device are skipped; new entries are
        // appended after the existing ones.
        set.forEach {
            val deviceEntity = HomeDbUtils.getDeviceByDeviceId(
                deviceEntityDao,
                it
            )
            if (null != deviceEntity) {
                val sceneDevice = SceneDevice(deviceEntity)
                // Devices whose st lies outside 80000..89999 get a default control 1 with fv 0,
                // which satisfies the save check at once; devices inside that range get no default
                // here.
                if (deviceEntity.st !in 80000..89999) {
                    // 普通设备
                    sceneDevice.controlsMap[1] = ControlFv("开关", 0, "", "关闭")
                }
                sceneDeviceList.add(sceneDevice)
            }
        }
        if (sceneDeviceList.isEmpty()) {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
        } else {
            findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
        }
        sceneDeviceAdapter.notifyDataSetChanged()
    }

    /**
     * Only RESULT_OK results are handled, matched against the three request-code fields; super is
     * called for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == selectDevice) {
                // 选择设备
                data?.getSerializableExtra("result")?.apply {
                    // Device selection returns a serialized ArrayList<Long> of device ids under
                    // "result"; the cast is unchecked.
                    showDeviceData(this as ArrayList<Long>)
                }
            } else if (requestCode == configDevice) {
                data?.getParcelableExtra<SceneDevice>("result")?.apply {
                    // Removing and re-inserting at editPosition keeps the row's place in the
                    // order; editPosition must still point at the entry that was opened.
                    sceneDeviceList.removeAt(editPosition)
                    sceneDeviceList.add(editPosition, this)
                    sceneDeviceAdapter.notifyDataSetChanged()
                }
            } else if (requestCode == selectScene) {
                // 选择情景
                data?.getSerializableExtra("result")?.apply {
                    // 手动关联情景
                    addSelectScene(this as HashMap<String, SceneDevice>)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 移除已经存在的，添加未添加的
     */
    private fun addSelectScene(it: HashMap<String, SceneDevice>) {
        // For example, the list [A scene, D lamp, B scene] with the map {A, C} loses B, keeps A
        // and D in order, and gains C at the end, giving [A, D, C]; the map passed in is changed.
        val removeList = ArrayList<SceneDevice>()
        sceneDeviceList.forEach { device ->
            if (device.type == "panel" || device.type == "scene" || device.type == "host") {
                // 是情景类设备，需要去除；
                val key = "${device.deviceId}-${device.productId}-${device.typeId}"
                // The map is keyed "deviceId-productId-typeId", as SelectSceneActivity keys it. A
                // matching entry stays at its place and its key is removed so it is not appended
                // again. Entries with no match are dropped.
                if (it.containsKey(key)) {
                    it.remove(key)
                } else {
                    removeList.add(device)
                }
            }
        }
        // Removal waits until after the loop because removing from sceneDeviceList while forEach
        // iterates over it would fail.
        sceneDeviceList.removeAll(removeList)
        sceneDeviceList.addAll(it.values)
        sceneDeviceAdapter.notifyDataSetChanged()
        // Shows the empty state when the merge leaves the list empty, and the content state otherwise.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)
    }

}
