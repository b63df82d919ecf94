/*
 * Edits the list of devices in a scene and returns it to the caller. allSceneDevices is the master
 * list and sceneDeviceList is a filtered view of it, rebuilt by showFilterList; both adapters
 * share that one view list. Each entry gets a unique index from deviceIndex, and selection, edits
 * and removal match entries by that index rather than by position, because positions differ
 * between the filtered view and the master list. New devices come back from
 * SceneDeviceCheckActivity as IDs, and some devices are configured in SceneDeviceConfigActivity.
 * Confirming sends allSceneDevices back only if every entry has at least one control.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.SceneDeviceAdapter
import com.ixrario.smart.dev.ui.adapter.SceneDeviceEditAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.DelaySetListener
import com.ixrario.smart.dev.ui.widget.DeviceTaskListener
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.ui.widget.ItemTouchListener
import com.ixrario.smart.dev.ui.widget.Lamp05ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp2ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp3ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp4ConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp6ConfigDialog
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_scene_device_list.*
import kotlinx.android.synthetic.main.layout_nav.*

import java.util.concurrent.atomic.AtomicInteger

class SceneDeviceListActivity : BaseActivity() {

    /**
     * Filtered view shown by both adapters; it holds the same objects as allSceneDevices, so
     * changes made to master entries show up after a notify.
     */
    private var sceneDeviceList = ArrayList<SceneDevice>()
    private lateinit var sceneDeviceAdapter: SceneDeviceAdapter
    private lateinit var sceneDeviceEditAdapter: SceneDeviceEditAdapter
    private lateinit var deviceEntityDao: DeviceEntityDao

    /**
     * Request code for picking devices to add; onActivityResult expects a list of Long device IDs
     * back.
     */
    private val selectDevice = 1
    /**
     * Request code for SceneDeviceConfigActivity; onActivityResult expects one edited SceneDevice
     * back.
     */
    private val configDevice = 2

    //当前编辑设备的位置
    private var editPosition = -1
    /**
     * Empty means no filter; otherwise a type description such as "L2", compared with
     * DeviceUtils.getTypeDesc of each entry's device.
     */
    private var filterType = ""

    /**
     * Master list in user order; it is what gets returned and what every edit writes to.
     */
    private var allSceneDevices = ArrayList<SceneDevice>()
    /**
     * Counter for entry indexes; incrementAndGet hands out 1, 2, 3… across both incoming extras
     * and added devices, so two entries for the same deviceId still get different indexes.
     */
    private val deviceIndex = AtomicInteger(0)

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_list)
        setNavTitle("设备组合", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("确定", listener)

        val context = this@SceneDeviceListActivity
        deviceEntityDao = DbManager.getDaoSession(context).deviceEntityDao
        // Incoming entries are renumbered here, so any index they carried before is replaced, and
        // each is added to both the master list and the view.
        intent.getParcelableArrayListExtra<SceneDevice>("extra")?.let {
            if (it.isNotEmpty()) {
                for (se in it) {
                    se.index = deviceIndex.incrementAndGet()
                    allSceneDevices.add(se)
                    sceneDeviceList.add(se)
                }
            }
        }
        sceneDeviceAdapter = SceneDeviceAdapter(context, sceneDeviceList)
        sceneDeviceEditAdapter = SceneDeviceEditAdapter(context, sceneDeviceList)
        slideRecycler.adapter = sceneDeviceAdapter
        slideRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        loadingView.setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)

        // Drag handling goes through sceneDeviceAdapter, which reports the new order through
        // onItemMove.
        val callback = ItemCallback(sceneDeviceAdapter as ItemTouchListener)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(slideRecycler)
    }

    fun onViewClick(view: View) {
        when (view.id) {
            // Bulk delete and bulk task both act on the edit adapter's selectSet, which holds
            // entry indexes.
            R.id.multiDelete -> {
                if (sceneDeviceEditAdapter.selectSet.isEmpty()) {
                    toast("未选中设备")
                } else {
                    removeDevice()
                }
            }
            R.id.multiDo -> {
                if (sceneDeviceEditAdapter.selectSet.isEmpty()) {
                    toast("未选中设备")
                } else {
                    configMultiTask()
                }
            }
            // Switches between normal and edit mode by swapping the adapter; no data is copied
            // because both adapters read sceneDeviceList.
            R.id.multiDone -> {
                if (multiOpera.visibility == View.VISIBLE) {
                    multiOpera.visibility = View.INVISIBLE
                    multiDone.text = "编辑"
                    slideRecycler.adapter = sceneDeviceAdapter
                } else {
                    multiOpera.visibility = View.VISIBLE
                    multiDone.text = "完成"
                    slideRecycler.adapter = sceneDeviceEditAdapter
                }
            }
            // The checkbox is toggled by hand here and its new state is applied to every item
            // through selectAll.
            R.id.pickAll -> {
                allCheck.isChecked = !allCheck.isChecked
                sceneDeviceEditAdapter.selectAll(allCheck.isChecked)
            }
        }
    }

    /**
     * Chooses the bulk dialog from the type filter radio that is checked: L1 gets an on/off menu,
     * L2, L3 and L5 get their config dialogs with an empty starting map, and any other state,
     * including "all", gets the generic all-on/all-off menu.
     */
    private fun configMultiTask() {
        when {
            lamp1.isChecked -> {
                MenuListDialog<String>(this).setMenuItems(arrayListOf("开", "关"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                    override fun menuItemClicked(value: String, position: Int) {
                        val map = HashMap<Int, ControlFv>()
                        // Menu position 0 maps to value 1 and any other position to value 0,
                        // stored under key 1.
                        map[1] = if (position == 0) {
                            ControlFv("开关", 1, "", "打开")
                        } else {
                            ControlFv("开关", 0, "", "关闭")
                        }
                        editMultiTask(map)
                    }

                }).show()
            }
            lamp2.isChecked -> Lamp2ConfigDialog(this, HashMap(), object : DeviceTaskListener {
                override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                    editMultiTask(cmd)
                }
            }).show()

            lamp3.isChecked -> Lamp3ConfigDialog(this, HashMap(), object : DeviceTaskListener {
                override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                    editMultiTask(cmd)
                }
            }).show()
            lamp5.isChecked -> Lamp05ConfigDialog(this, HashMap(), object : DeviceTaskListener {
                override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                    editMultiTask(cmd)
                }
            }).show()
            else -> MenuListDialog<String>(this).setMenuItems(arrayListOf("全开", "全关"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                override fun menuItemClicked(value: String, position: Int) {
                    val map = HashMap<Int, ControlFv>()
                    map[1] = if (position == 0) {
                        ControlFv("开关", 1, "开", "打开")
                    } else {
                        ControlFv("开关", 0, "关", "关闭")
                    }
                    editMultiTask(map)
                }

            }).show()
        }
    }

    /**
     * Replaces the whole controlsMap of every selected entry with the same commands, so earlier
     * controls on those entries are lost. The view is rebuilt without clearing the selection, so
     * the same devices stay selected for further bulk actions.
     */
    private fun editMultiTask(cmd: HashMap<Int, ControlFv>) {
        for (i in 0 until allSceneDevices.size) {
            if (sceneDeviceEditAdapter.selectSet.contains(allSceneDevices[i].index)) {
                allSceneDevices[i].controlsMap.clear()
                allSceneDevices[i].controlsMap.putAll(cmd)
            }
        }
        showFilterList(false)
    }

    override fun addViewListener() {

        // Changing the type filter rebuilds the view and clears the selection, so no hidden entry
        // stays selected.
        typeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.deviceAll -> filterType = ""
                R.id.lamp1 -> filterType = "L1"
                R.id.lamp2 -> filterType = "L2"
                R.id.lamp3 -> filterType = "L3"
                R.id.lamp5 -> filterType = "L5"
            }
            showFilterList(true)
        }

        sceneDeviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<SceneDevice> {
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delete" -> removeDevice(position)
                    "delay" -> DelaySetDialog(this@SceneDeviceListActivity, object : DelaySetListener {
                        override fun onDelaySet(second: Long, display: String) {
                            // The entry is read from the view when the delay is confirmed, then
                            // matched in the master list by index.
                            val sd = sceneDeviceList[position]
                            editItemDelay(sd, second, display)
                        }
                    }).show()
                }
            }

            // The reordered list replaces the master list only while the "all" filter is on; in a
            // filtered view it holds only some entries, and copying it would drop the others.
            override fun onItemMove(data: ArrayList<SceneDevice>) {
                if (deviceAll.isChecked) {
                    allSceneDevices.clear()
                    allSceneDevices.addAll(data)
                } else {
                    toast("请在全部列表排序")
                }
            }

            override fun onItemClick(position: Int, value: SceneDevice) {
                configTask(value)
            }


        })
    }

    /**
     * Matches by index, not by object, and then rebuilds the view, clearing any selection.
     */
    fun editItemDelay(sd: SceneDevice, second: Long, display: String) {
        for (i in 0 until allSceneDevices.size) {
            if (allSceneDevices[i].index == sd.index) {
                allSceneDevices[i].delaySecond = second
                allSceneDevices[i].delayDisplay = display
            }
        }
        showFilterList(true)
    }

    /**
     * Overwrites the matched entry's controls with cmd, then rebuilds the view and clears the
     * selection.
     */
    private fun editItemTask(index: Int, cmd: HashMap<Int, ControlFv>) {
        for (i in 0 until allSceneDevices.size) {
            if (allSceneDevices[i].index == index) {
                allSceneDevices[i].controlsMap.clear()
                allSceneDevices[i].controlsMap.putAll(cmd)
            }
        }
        showFilterList(true)
    }

    /**
     * Rebuilds sceneDeviceList from allSceneDevices with the current filter and refreshes both
     * adapters. clear=true also resets the select-all box and the selection set.
     */
    private fun showFilterList(clear: Boolean) {
        if (clear) {
            allCheck.isChecked = false
            sceneDeviceEditAdapter.selectSet.clear()
        }
        sceneDeviceList.clear()
        if (TextUtils.isEmpty(filterType)) {
            sceneDeviceList.addAll(allSceneDevices)
        } else {
            for (sd in allSceneDevices) {
                // Each entry's device is looked up in the database. If the lookup returns null,
                // the comparison is null == filterType, which is false, so that entry is hidden
                // under any filter but still shown under "all".
                if (HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, sd.deviceId)?.let { DeviceUtils.getTypeDesc(it) } == filterType) {
                    sceneDeviceList.add(sd)
                }
            }
        }
        sceneDeviceAdapter.notifyDataSetChanged()
        sceneDeviceEditAdapter.notifyDataSetChanged()
        loadingView.setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)
    }

    /**
     * Opens the editor for one entry based on its device's type description. L1 gets an on/off
     * menu, L2–L6 get their dialogs with the entry's current controls, and any other type opens
     * SceneDeviceConfigActivity. If the device is no longer in the database, only a toast is
     * shown.
     */
    fun configTask(sd: SceneDevice) {
        val parent = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, sd.deviceId)
        if (parent != null) {
            when (DeviceUtils.getTypeDesc(parent)) {
                "L1" -> {
                    MenuListDialog<String>(this).setMenuItems(arrayListOf("开", "关"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(value: String, position: Int) {
                            val map = HashMap<Int, ControlFv>()
                            map[1] = if (position == 0) {
                                ControlFv("开关", 1, "", "打开")
                            } else {
                                ControlFv("开关", 0, "", "关闭")
                            }
                            editItemTask(sd.index, map)
                        }

                    }).show()
                }
                "L2" -> Lamp2ConfigDialog(this, sd.controlsMap, object : DeviceTaskListener {
                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                        // cmd is copied first so that, if the dialog returns the map it was given,
                        // clearing the entry's controlsMap inside editItemTask does not also empty
                        // cmd.
                        val map = HashMap<Int, ControlFv>()
                        map.putAll(cmd)
                        editItemTask(sd.index, map)
                    }
                }).show()
                "L3" -> Lamp3ConfigDialog(this, sd.controlsMap, object : DeviceTaskListener {
                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                        val map = HashMap<Int, ControlFv>()
                        map.putAll(cmd)
                        editItemTask(sd.index, map)
                    }
                }).show()
                "L4" -> Lamp4ConfigDialog(this, sd.controlsMap, object : DeviceTaskListener {
                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                        val map = HashMap<Int, ControlFv>()
                        map.putAll(cmd)
                        editItemTask(sd.index, map)
                    }
                }).show()
                "L5" -> Lamp05ConfigDialog(this, sd.controlsMap, object : DeviceTaskListener {
                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                        val map = HashMap<Int, ControlFv>()
                        map.putAll(cmd)
                        editItemTask(sd.index, map)
                    }
                }).show()
                "L6" -> Lamp6ConfigDialog(this, sd.controlsMap, object : DeviceTaskListener {
                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                        val map = HashMap<Int, ControlFv>()
                        map.putAll(cmd)
                        editItemTask(sd.index, map)
                    }
                }).show()
                else -> {
                    // Despite its name, this field holds the entry's index, which onActivityResult
                    // uses to find the entry to update.
                    editPosition = sd.index
                    startActivityForResult(Intent(this@SceneDeviceListActivity, SceneDeviceConfigActivity::class.java).putExtra("extra", sd), configDevice)
                }
            }
        } else {
            toast("设备数据异常")
        }
    }

    /**
     * Removes every selected entry after the user confirms. Matches are gathered into a separate
     * list first, so allSceneDevices is not changed while it is being iterated.
     */
    private fun removeDevice() {
        ConfirmDialog(this, "是否移除选中设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    val list = ArrayList<SceneDevice>()
                    for (sd in allSceneDevices) {
                        if (sceneDeviceEditAdapter.selectSet.contains(sd.index)) {
                            list.add(sd)
                        }
                    }
                    allSceneDevices.removeAll(list)
                    showFilterList(true)
                }
            }
        }).show()
    }

    /**
     * position refers to the filtered view; the entry at that position is removed from the master
     * list when the user confirms.
     */
    fun removeDevice(position: Int) {
        ConfirmDialog(this, "是否移除该设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    allSceneDevices.remove(sceneDeviceList[position])
                    showFilterList(true)
                }
            }
        }).show()
    }

    /**
     * Turns picked device IDs into new entries, each with a fresh index. IDs with no database row
     * are skipped.
     */
    private fun showDeviceData(set: ArrayList<Long>) {

        for (l in set) {
            val deviceEntity = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, l)
            if (deviceEntity != null) {
                val sd = SceneDevice(deviceEntity, deviceIndex.incrementAndGet())
                // A device whose st lies outside 80000..89999 (for example 12000) starts with a
                // "switch off" command at key 1. A device inside that range (for example 80500)
                // starts with no controls, so it has to be configured before the list can be
                // confirmed.
                if (!(deviceEntity.st in 80000..89999)) {
                    sd.controlsMap[1] = ControlFv("开关", 0, "关", "关闭")
                }
                allSceneDevices.add(sd)
            }
        }
        showFilterList(true)
    }

    private val listener = View.OnClickListener {
        // The soft keyboard is hidden before any nav action.
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            navIcon.id -> startActivityForResult(Intent(this, SceneDeviceCheckActivity::class.java), selectDevice)
            navRight.id -> {
                // Confirming is blocked if any entry has an empty controlsMap. An empty list
                // passes this check and returns an empty result.
                var use = true
                for (sd in allSceneDevices) {
                    if (sd.controlsMap.size == 0) {
                        use = false
                    }
                }
                if (use) {
                    val intent = Intent()
                    intent.putExtra("result", allSceneDevices)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    toast("请设置设备任务")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == selectDevice) {
                if (data != null) {
                    // The picker's result is cast without a check to a list of device IDs.
                    data.getSerializableExtra("result")?.let {
                        @Suppress("UNCHECKED_CAST")
                        showDeviceData(it as ArrayList<Long>)
                    }
                }
            } else if (requestCode == configDevice) {
                if (data != null) {
                    // The returned entry's delay and controls are copied into the master entry
                    // whose index equals editPosition; the returned object itself is not stored.
                    data.getParcelableExtra<SceneDevice>("result")?.let {
                        LogUtils.error(gson.toJson(it))
                        for (i in 0 until allSceneDevices.size) {
                            if (allSceneDevices[i].index == editPosition) {
                                allSceneDevices[i].delaySecond = it.delaySecond
                                allSceneDevices[i].delayDisplay = it.delayDisplay
                                allSceneDevices[i].controlsMap.clear()
                                allSceneDevices[i].controlsMap.putAll(it.controlsMap)
                            }
                        }
                        showFilterList(true)
                    }
                }
            }
        }
        // The superclass is called after the local handling, on every result, whether or not it is
        // OK.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
