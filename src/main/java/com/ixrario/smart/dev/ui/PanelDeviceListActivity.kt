/*
 * Edits a list of scene devices and the task each one should carry, then hands the whole list back
 * to the caller when confirmed. allSceneDevices is the master list, and sceneDeviceList is a
 * filtered view of it that both adapters share; every change is made on the master list and then
 * copied into the view by showFilterList. Devices arrive from the "extra" intent list and from the
 * device-selection screen. Each device is stamped with a number from deviceIndex, and edits,
 * deletions, multi-selection and config results all find a device by that number. Confirming is
 * refused while any device still has an empty controls map.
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
import com.ixrario.smart.dev.api.response.ParamEnumItem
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
import com.ixrario.smart.dev.ui.widget.Lamp2PConfigDialog
import com.ixrario.smart.dev.ui.widget.Lamp3PConfigDialog
import com.ixrario.smart.dev.ui.widget.LampP05ConfigDialog
import com.ixrario.smart.dev.ui.widget.LampP4ConfigDialog
import com.ixrario.smart.dev.ui.widget.LampP6ConfigDialog
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils

import kotlinx.android.synthetic.main.activity_scene_device_list.*
import kotlinx.android.synthetic.main.layout_nav.*

import java.util.concurrent.atomic.AtomicInteger

/**
 * addViewListener reads the lateinit adapters, so setLayout has to run before it, or the access
 * throws UninitializedPropertyAccessException.
 */
class PanelDeviceListActivity : BaseActivity() {

    /**
     * Filtered view handed to both adapters as the same instance. It is only cleared and refilled,
     * never reassigned, because reassigning would leave the adapters holding the old list.
     */
    internal var sceneDeviceList = ArrayList<SceneDevice>()
    private lateinit var sceneDeviceAdapter: SceneDeviceAdapter
    private lateinit var sceneDeviceEditAdapter: SceneDeviceEditAdapter

    private lateinit var deviceEntityDao: DeviceEntityDao

    /**
     * Request codes that tell apart the two results handled in onActivityResult.
     */
    private val selectDevice = 1
    private val configDevice = 2

    /**
     * Holds the index stamp, not the list position, of the device sent to
     * PanelSceneConfigActivity; -1 until one is sent.
     */
    private var editPosition = -1
    /**
     * An empty string means no filter. Otherwise the value is compared against
     * DeviceUtils.getTypeDesc of each device's database entry.
     */
    private var filterType = ""

    /**
     * Master list, kept in display order; this list and this order are what get returned on
     * confirm.
     */
    internal var allSceneDevices = ArrayList<SceneDevice>()
    /**
     * incrementAndGet makes the first stamp 1. The counter is never reset, so a stamp is never
     * reused even after devices are removed.
     */
    private var deviceIndex = AtomicInteger(0)

    /**
     * Each entry pairs a code with a label, and the chosen code goes into control key 11. Unlike
     * the two lists below, this one has no 99 entry, so it can never open an advanced dialog.
     */
    private var lamp1Menus = arrayListOf(
        ParamEnumItem(1, "开"),
        ParamEnumItem(2, "关"),
        ParamEnumItem(4, "开关乒乓"),
        ParamEnumItem(31, "感应")
    )
    /**
     * Shared by the L2, L4, L5 and L6 menus. Code 99 is a sentinel that opens the type-specific
     * advanced dialog instead of setting a single control.
     */
    private var lamp2Menus = arrayListOf(
        ParamEnumItem(1, "开"),
        ParamEnumItem(2, "关"),
        ParamEnumItem(4, "开关乒乓"),
        ParamEnumItem(31, "感应"),
        ParamEnumItem(99, "高级设置")
    )
    /**
     * The L3 menu; it adds three cycle codes to the L2 choices, and 99 keeps the same
     * advanced-dialog role.
     */
    private var lamp3Menus = arrayListOf(
        ParamEnumItem(1, "开"),
        ParamEnumItem(2, "关"),
        ParamEnumItem(4, "开关乒乓"),
        ParamEnumItem(17, "暖关循环"),
        ParamEnumItem(18, "冷关循环"),
        ParamEnumItem(19, "暖关冷循环"),
        ParamEnumItem(31, "感应"),
        ParamEnumItem(99, "高级设置")
    )


    /**
     * Inflates the screen, loads the devices passed in for editing, and attaches the adapters and
     * the drag helper.
     */
    public override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_device_list)
        setNavTitle("设备组合", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("确定", listener)

        // The DAO is kept so later filtering and task menus can look up each device's stored type
        // by deviceId.
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao

        //编辑带过来的设备
        intent.getParcelableArrayListExtra<SceneDevice>("extra")?.let {
            if (it.isNotEmpty()) {
                for (value in it) {
                    // Any incoming index is overwritten so stamps are unique on this screen. The
                    // same object goes into both lists, so an edit made through the master list
                    // shows up in the view without copying.
                    value.index = deviceIndex.incrementAndGet()
                    allSceneDevices.add(value)
                    sceneDeviceList.add(value)
                }
            }
        }

        //设备适配器
        sceneDeviceAdapter = SceneDeviceAdapter(this, sceneDeviceList)
        // The edit adapter is built now but only swapped in by the multiDone toggle; its selectSet
        // holds index stamps.
        sceneDeviceEditAdapter = SceneDeviceEditAdapter(this, sceneDeviceList)
        slideRecycler.adapter = sceneDeviceAdapter
        slideRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Same rule as the end of showFilterList: state 2 for an empty view, 3 otherwise.
        loadingView.setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)
        // Drag reordering is wired only to the normal adapter; the reordered data comes back
        // through onItemMove.
        ItemTouchHelper(ItemCallback(sceneDeviceAdapter)).attachToRecyclerView(slideRecycler)
    }

    /**
     * Shared by the nav add icon and the nav confirm button; the soft keyboard is hidden first for
     * both.
     */
    private var listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            navIcon.id -> startActivityForResult(Intent(this@PanelDeviceListActivity, SceneDeviceCheckActivity::class.java), selectDevice)
            navRight.id -> {
                // Every device is checked, with no early exit. A single empty controls map blocks
                // confirming, while an empty list passes and returns an empty result.
                var valid = true
                for (value in allSceneDevices) {
                    if (value.controlsMap.size == 0) {
                        valid = false
                    }
                }
                if (valid) {
                    val intent = Intent()
                    // Returns the master list rather than the filtered view, so devices hidden by
                    // the current filter are included.
                    intent.putExtra("result", allSceneDevices)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else toast("请设置设备任务")
            }
        }
    }

    public override fun addViewListener() {
        // Maps the checked type radio to a filter code. An unknown id keeps the current filter but
        // still refreshes the view.
        typeGroup.setOnCheckedChangeListener { _, id ->
            filterType = when (id) {
                R.id.deviceAll -> ""
                R.id.lamp1 -> "L1"
                R.id.lamp2 -> "L2"
                R.id.lamp3 -> "L3"
                R.id.lamp5 -> "L5"
                else -> filterType
            }
            // Passing true also clears the multi-selection, because selected stamps may no longer
            // be visible under the new filter.
            showFilterList(true)
        }

        sceneDeviceAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<SceneDevice> {
            // The tag comes from the row's swipe menu. The position is a position in the filtered
            // view, not in the master list.
            override fun onItemMenuClick(tag: String, position: Int, value: SceneDevice) {
                when (tag) {
                    "delete" -> removeDevice(position)     //删除
                    "delay" -> DelaySetDialog(this@PanelDeviceListActivity, object : DelaySetListener {
                        override fun onDelaySet(second: Long, display: String) {
                            // The device is read from the view when the delay is set;
                            // editItemDelay then finds it in the master list by its stamp.
                            editItemDelay(sceneDeviceList[position], second, display)
                        }
                    }).show()
                }
            }

            // A plain tap opens the task editor for that single device.
            override fun onItemClick(position: Int, value: SceneDevice) = configTask(value)

            override fun onItemMove(data: ArrayList<SceneDevice>) {
                // A reorder is only accepted with the all filter, because a filtered view holds a
                // subset, and copying it into the master list would drop the hidden devices.
                if (deviceAll.isChecked) {      //全部列表排序
                    allSceneDevices.clear()
                    allSceneDevices.addAll(data)
                } else toast("请在全部列表排序")
            }
        })
    }

    /**
     * Matches by index stamp, so it works whichever list the SceneDevice came from, then refreshes
     * the view and clears the selection.
     */
    internal fun editItemDelay(sd: SceneDevice, second: Long, display: String) {
        for (index in 0 until allSceneDevices.size) {
            if (allSceneDevices[index].index == sd.index) {        //编辑
                allSceneDevices[index].apply {
                    delaySecond = second
                    delayDisplay = display
                }
            }
        }
        showFilterList(true)
    }

    /**
     * Replaces the device's whole controls map with cmd; it does not merge. For example, a device
     * holding keys 11 and 12 ends up with only key 11 after a plain menu choice.
     */
    internal fun editItemTask(index: Int, cmd: HashMap<Int, ControlFv>) {
        for (value in allSceneDevices) {
            if (value.index == index) {
                value.controlsMap.clear()
                value.controlsMap.putAll(cmd)
            }
        }
        showFilterList(true)
    }

    /**
     * Rebuilds the view from the master list. With master [A(L1), B(L2)] and filter "L2", the view
     * becomes [B]. A device missing from the database yields null, so it appears only when there
     * is no filter.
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
            for (value in allSceneDevices) {
                if (HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, value.deviceId)?.let { DeviceUtils.getTypeDesc(it) } == filterType) {
                    sceneDeviceList.add(value)
                }
            }
        }
        sceneDeviceAdapter.notifyDataSetChanged()
        sceneDeviceEditAdapter.notifyDataSetChanged()
        loadingView.setLoadingState(if (sceneDeviceList.isEmpty()) 2 else 3)
    }

    /**
     * Picks a menu by the device's type code. Each known type shows its dialog and returns. Any
     * other type falls through to PanelSceneConfigActivity, and a device not found in the database
     * only shows a toast.
     */
    internal fun configTask(sd: SceneDevice) {
        HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, sd.deviceId)?.let {
            when (DeviceUtils.getTypeDesc(it)) {
                "L1" -> {
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp1Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                val tmp = HashMap<Int, ControlFv>()
                                // A plain choice becomes the only control: key 11, carrying the
                                // item's fv and value.
                                tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                editItemTask(sd.index, tmp)
                            }
                        })
                        .show()
                    return
                }
                "L2" -> {
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                if (item.fv == 99)     //高级配置
                                {
                                    // The advanced dialog starts from the device's current map.
                                    // Its result is copied into tmp first, because editItemTask
                                    // clears the target map before putAll; if the dialog returned
                                    // the same map instance, clearing it would empty the data that
                                    // was about to be copied.
                                    Lamp2PConfigDialog(this@PanelDeviceListActivity, sd.controlsMap, object : DeviceTaskListener {
                                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                            val tmp = HashMap<Int, ControlFv>()
                                            tmp.putAll(cmd)
                                            editItemTask(sd.index, tmp)
                                        }
                                    }).show()
                                } else {
                                    val tmp = HashMap<Int, ControlFv>()
                                    tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                    editItemTask(sd.index, tmp)
                                }
                            }
                        })
                        .show()
                    return
                }
                "L3" -> {
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp3Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                if (item.fv == 99)     //高级配置
                                {
                                    Lamp3PConfigDialog(this@PanelDeviceListActivity, sd.controlsMap, object : DeviceTaskListener {
                                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                            val tmp = HashMap<Int, ControlFv>()
                                            tmp.putAll(cmd)
                                            editItemTask(sd.index, tmp)
                                        }
                                    }).show()
                                } else {
                                    val tmp = HashMap<Int, ControlFv>()
                                    tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                    editItemTask(sd.index, tmp)
                                }
                            }
                        })
                        .show()
                    return
                }
                "L4" -> {
                    // L4 reuses the L2 menu items but opens its own LampP4 advanced dialog.
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                if (item.fv == 99)     //高级配置
                                {
                                    LampP4ConfigDialog(this@PanelDeviceListActivity, sd.controlsMap, object : DeviceTaskListener {
                                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                            val tmp = HashMap<Int, ControlFv>()
                                            tmp.putAll(cmd)
                                            editItemTask(sd.index, tmp)
                                        }
                                    }).show()
                                } else {
                                    val tmp = HashMap<Int, ControlFv>()
                                    tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                    editItemTask(sd.index, tmp)
                                }
                            }
                        })
                        .show()
                    return
                }
                "L5" -> {
                    // L5 also reuses the L2 items, with the LampP05 dialog.
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                if (item.fv == 99)     //高级配置
                                {
                                    LampP05ConfigDialog(this@PanelDeviceListActivity, sd.controlsMap, object : DeviceTaskListener {
                                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                            val tmp = HashMap<Int, ControlFv>()
                                            tmp.putAll(cmd)
                                            editItemTask(sd.index, tmp)
                                        }
                                    }).show()
                                } else {
                                    val tmp = HashMap<Int, ControlFv>()
                                    tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                    editItemTask(sd.index, tmp)
                                }
                            }
                        })
                        .show()
                    return
                }
                "L6" -> {
                    // L6 likewise reuses the L2 items, with the LampP6 dialog.
                    MenuListDialog<ParamEnumItem>(this)
                        .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                            override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                                if (item.fv == 99)     //高级配置
                                {
                                    LampP6ConfigDialog(this@PanelDeviceListActivity, sd.controlsMap, object : DeviceTaskListener {
                                        override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                            val tmp = HashMap<Int, ControlFv>()
                                            tmp.putAll(cmd)
                                            editItemTask(sd.index, tmp)
                                        }
                                    }).show()
                                } else {
                                    val tmp = HashMap<Int, ControlFv>()
                                    tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                    editItemTask(sd.index, tmp)
                                }
                            }
                        })
                        .show()
                    return
                }
            }
            // The stamp is saved so onActivityResult can find the device again; the list position
            // could change while the other screen is open.
            editPosition = sd.index
            startActivityForResult(
                Intent(this@PanelDeviceListActivity, PanelSceneConfigActivity::class.java)
                    .putExtra("extra", sd), configDevice
            )
        } ?: toast("设备数据异常")
    }

    /**
     * The position is read from the filtered view only after confirmation. The matching object is
     * then removed from the master list and the view is rebuilt.
     */
    private fun removeDevice(position: Int) {
        ConfirmDialog(this@PanelDeviceListActivity, "是否移除该设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    allSceneDevices.remove(sceneDeviceList[position])
                    showFilterList(true)
                }
            }
        }).show()
    }

    /**
     * Removes every master device whose stamp is in the edit adapter's selectSet, including
     * devices hidden by the current filter.
     */
    private fun removeDevice() {
        ConfirmDialog(this@PanelDeviceListActivity, "是否移除选中设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    val removeList = ArrayList<SceneDevice>()
                    // Matches are collected first and removed afterwards, because removing from
                    // allSceneDevices while iterating it would throw
                    // ConcurrentModificationException.
                    for (value in allSceneDevices) {         //移除
                        if (sceneDeviceEditAdapter.selectSet.contains(value.index)) {
                            removeList.add(value)
                        }
                    }
                    allSceneDevices.removeAll(removeList)
                    showFilterList(true)
                }
            }
        }).show()
    }

    /**
     * Click handler for the multi-edit controls.
     */
    fun onViewClick(view: View) {
        when (view.id) {
            // Switches between the swipe adapter and the checkbox adapter. Both share the same
            // list, so no data is reloaded, and selectSet keeps its contents across toggles.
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
            R.id.multiDelete -> {
                if (sceneDeviceEditAdapter.selectSet.isEmpty()) toast("未选中设备")
                else removeDevice()
            }
            // A batch task needs at least one selected device.
            R.id.multiDo -> if (sceneDeviceEditAdapter.selectSet.isEmpty()) toast("未选中设备") else configMultiTask()
            R.id.pickAll -> {
                // Flips the header checkbox and applies its new state to every row of the edit
                // adapter.
                allCheck.isChecked = !allCheck.isChecked
                sceneDeviceEditAdapter.selectAll(allCheck.isChecked)
            }
        }
    }

    /**
     * Chooses the batch menu from the checked filter radio, not from the types of the selected
     * devices. With the all filter or any other radio, only all-on and all-off are offered. The
     * advanced dialogs start from an empty map because there is no single current state.
     */
    private fun configMultiTask() {
        when {
            lamp1.isChecked -> {
                MenuListDialog<ParamEnumItem>(this)
                    .setMenuItems(lamp1Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            val tmp = HashMap<Int, ControlFv>()
                            tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                            editMultiTask(tmp)
                        }
                    })
                    .show()
            }
            lamp2.isChecked -> {
                MenuListDialog<ParamEnumItem>(this)
                    .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            if (item.fv == 99)     //高级配置
                            {
                                Lamp2PConfigDialog(this@PanelDeviceListActivity, HashMap(), object : DeviceTaskListener {
                                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                        val tmp = HashMap<Int, ControlFv>()
                                        tmp.putAll(cmd)
                                        editMultiTask(tmp)
                                    }
                                }).show()
                            } else {
                                val tmp = HashMap<Int, ControlFv>()
                                tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                editMultiTask(tmp)
                            }
                        }
                    })
                    .show()
            }
            lamp3.isChecked -> {
                MenuListDialog<ParamEnumItem>(this)
                    .setMenuItems(lamp3Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            if (item.fv == 99)     //高级配置
                            {
                                Lamp3PConfigDialog(this@PanelDeviceListActivity, HashMap(), object : DeviceTaskListener {
                                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                        val tmp = HashMap<Int, ControlFv>()
                                        tmp.putAll(cmd)
                                        editMultiTask(tmp)
                                    }
                                }).show()
                            } else {
                                val tmp = HashMap<Int, ControlFv>()
                                tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                editMultiTask(tmp)
                            }
                        }
                    })
                    .show()
            }
            lamp5.isChecked -> {
                MenuListDialog<ParamEnumItem>(this)
                    .setMenuItems(lamp2Menus, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            if (item.fv == 99)     //高级配置
                            {
                                LampP05ConfigDialog(this@PanelDeviceListActivity, HashMap(), object : DeviceTaskListener {
                                    override fun onTaskSet(cmd: HashMap<Int, ControlFv>) {
                                        val tmp = HashMap<Int, ControlFv>()
                                        tmp.putAll(cmd)
                                        editMultiTask(tmp)
                                    }
                                }).show()
                            } else {
                                val tmp = HashMap<Int, ControlFv>()
                                tmp[11] = ControlFv("操作", item.fv, item.value, item.value)
                                editMultiTask(tmp)
                            }
                        }
                    })
                    .show()
            }
            else -> {
                // The first item is "全开", so position 0 means open and any other position means
                // close.
                MenuListDialog<String>(this)
                    .setMenuItems(arrayListOf("全开", "全关"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(value: String, position: Int) {
                            editMultiTask(position == 0)
                        }
                    })
                    .show()
            }
        }
    }

    /**
     * The same cmd entries are put into every selected device, so the ControlFv objects are shared
     * between them. Passing false keeps the selection, so more batch actions can follow.
     */
    private fun editMultiTask(cmd: HashMap<Int, ControlFv>) {
        for (index in 0 until allSceneDevices.size) {
            if (sceneDeviceEditAdapter.selectSet.contains(allSceneDevices[index].index)) {
                allSceneDevices[index].controlsMap.clear()
                allSceneDevices[index].controlsMap.putAll(cmd)
            }
        }
        showFilterList(false)
    }

    /**
     * Writes a single on or off control for each selected device. The key and the off value depend
     * on the device's st code, while on always uses value 1.
     */
    private fun editMultiTask(open: Boolean) {
        for (index in 0 until allSceneDevices.size) {
            if (sceneDeviceEditAdapter.selectSet.contains(allSceneDevices[index].index)) {
                val type = HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, allSceneDevices[index].deviceId)
                var key = 1
                var value = 0
                type?.let {
                    // Splits st into leading digits. For example, st 10402 gives typeInt 1 and
                    // imodel 104 - 100 = 4, which selects key 11 with off value 2. st 30000 gives
                    // typeInt 3, which keeps key 1 with off value 0.
                    val typeInt = it.st / 10000
                    val imodel = it.st / 100 - typeInt * 100
                    // A device not found in the database skips this block and falls back to key 1
                    // and value 0.
                    if (typeInt == 1 && imodel == 4 || typeInt == 1 && imodel == 2 || typeInt == 1 && imodel == 3 || typeInt == 2
                        || typeInt == 1 && imodel == 1 || typeInt == 9
                    ) {
                        key = 11
                        value = 2
                    }
                }
                allSceneDevices[index].controlsMap.clear()
                allSceneDevices[index].controlsMap[key] = if (open) ControlFv("开关", 1, "", "打开") else ControlFv("开关", value, "", "关闭")
            }
        }
        showFilterList(false)
    }

    /**
     * Adds newly picked device ids with default controls. Ids missing from the database are
     * skipped, and an id already in the list is added again as a separate entry with its own
     * stamp.
     */
    private fun showDeviceData(set: ArrayList<Long>) {
        for (device in set) {
            HomeDbUtils.getDeviceByDeviceId(deviceEntityDao, device)?.let {
                // Same st decoding and key/off-value choice as editMultiTask(open).
                val typeInt = it.st / 10000
                val imodel = it.st / 100 - typeInt * 100
                var key = 1
                var value = 0
                if (typeInt == 1 && imodel == 4 || typeInt == 1 && imodel == 2 || typeInt == 1 && imodel == 3 || typeInt == 2
                    || typeInt == 1 && imodel == 1 || typeInt == 9
                ) {
                    key = 11
                    value = 2
                }
                val sceneDevice = SceneDevice(it, deviceIndex.incrementAndGet())
                // Devices with st in 80000..89999 get no default control, so confirming stays
                // blocked until a task is set for them.
                if (it.st !in 80000..89999) {
                    sceneDevice.controlsMap[key] = ControlFv("开关", value, "", "关闭")
                }
                allSceneDevices.add(sceneDevice)
            }
        }
        showFilterList(true)
    }

    /**
     * Handles only OK results, for both request codes; super is still called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == selectDevice) {
                data?.let {
                    it.getSerializableExtra("result")?.let { set ->
                        showDeviceData(set as ArrayList<Long>)
                    }
                }
            } else if (requestCode == configDevice) {
                data?.let {
                    it.getParcelableExtra<SceneDevice>("result")?.let { value ->
                        for (index in 0 until allSceneDevices.size) {
                            // Finds the edited device by its saved stamp and copies the delay and
                            // controls into the existing object, so its stamp and its place in the
                            // list stay the same.
                            if (allSceneDevices[index].index == editPosition) {        //编辑
                                allSceneDevices[index].apply {
                                    delaySecond = value.delaySecond
                                    delayDisplay = value.delayDisplay
                                    controlsMap.clear()
                                    controlsMap.putAll(value.controlsMap)
                                }
                            }
                        }
                        showFilterList(true)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
