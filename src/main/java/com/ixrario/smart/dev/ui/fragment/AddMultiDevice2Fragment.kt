/*
 * Adds several gateway devices at once. The user picks a product model from a three-entry menu,
 * picks an icon through DeviceIconsActivity and types channel addresses. On confirm the typed text
 * is parsed into a set of addresses, and one DeviceEntity is built per address for the gateway
 * held by the host GatewayDeviceAddActivity. All entities are saved in one transaction, a change
 * time is written to preferences, and the activity closes. product and iconItem stay uninitialized
 * until the user picks them, so the confirm handler checks both before any entity is built.
 */
package com.ixrario.smart.dev.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.ui.DeviceIconsActivity
import com.ixrario.smart.dev.ui.GatewayDeviceAddActivity
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.fragment_add_multi_device2.*

class AddMultiDevice2Fragment : BaseFragment() {
    private lateinit var home: HomeBean
    private lateinit var deviceDao: DeviceEntityDao
    // Copied unchanged into the brand field of every saved entity.
    private var brand = 16
    // Request code passed with the icon picker launch and matched again in onActivityResult.
    private val sceneIconRequest = 2

    private lateinit var product: ProductInfo

    private lateinit var iconItem: IconItem

    // One handler serves all three views, switching on the clicked view id. Confirm checks
    // product, then icon, then channel text, and stops with a toast at the first one missing.
    private var listener = View.OnClickListener {
        when (it.id) {
            confirm.id -> {
                CommonUtils.hideSoftInput(requireContext(), requireView())
                if (!::product.isInitialized) {
                    toast("请选择产品类型")
                    return@OnClickListener
                }
                if (!::iconItem.isInitialized) {
                    toast("请选择设备图标")
                    return@OnClickListener
                }
                if (TextUtils.isEmpty(deviceChannel.text)) {
                    toast("请设置设备通道")
                    return@OnClickListener
                }
                insertMultiDevice()
            }

            deviceIcon.id -> {
                startActivityForResult(
                    Intent(requireContext(), DeviceIconsActivity::class.java).putExtra("extra", "device"),
                    sceneIconRequest
                )
            }

            updateModel.id -> {
                MenuListDialog<String>(requireContext()).setMenuItems(
                    arrayListOf(
                        "调光灯",
                        "色温灯",
                        "RGBW"
                    ), object : MenuListDialog.OnMenuItemClickedListener<String> {
                        override fun menuItemClicked(value: String, position: Int) {
                            deviceModel.text = value
                            // The menu position indexes daliProductList directly, so the menu
                            // labels must stay in the same order as the first three entries of
                            // that list.
                            product = ConfigData.daliProductList[position]
                        }
                    }
                ).show()
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_multi_device2, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deviceDao = DbManager.getDaoSession(requireContext()).deviceEntityDao
        // The !! throws if no home info was stored, so home is always set once the view exists.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        addViewListener()
    }

    // If parsing yields an empty set, nothing is saved and the screen stays open; getInputSet has
    // already shown the reason.
    private fun insertMultiDevice() {
        val addrS = deviceChannel.text.toString()
        val deviceSt = getInputSet(addrS)
        if (deviceSt.isNotEmpty()) {
            // The host activity must be GatewayDeviceAddActivity, or this cast throws.
            val gateWayAddr = (activity as GatewayDeviceAddActivity).gateway.addr
            val devices = ArrayList<DeviceEntity>()
            for (addr in deviceSt) {
                devices.add(getDeviceEntity(gateWayAddr, addr))
            }
            // saveInTx writes every entity in a single transaction.
            deviceDao.saveInTx(devices)
            toast("添加成功")
            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
            activity?.finish()
        }
    }

    // Accepts a range "a-b", a comma list or a single number, each limited to 0..255; text with
    // both separators is rejected. For example, "3-5" gives {3,4,5}, while "1,300,1" gives {1}
    // because 300 is skipped with a toast and the set drops the duplicate. Returns an empty set
    // when nothing valid was parsed.
    private fun getInputSet(addrs: String): MutableSet<Int> {
        val set = mutableSetOf<Int>()
        if (addrs.contains("-") && !addrs.contains(",")) {
            //输入的地址包含-字符
            val split = addrs.split("-")
            if (split.size == 2) {
                try {
                    var start = split[0].toInt()
                    val end = split[1].toInt()
                    // start + 1 > end rejects ranges whose start is not below the end, so "5-5"
                    // fails.
                    if ((start + 1) > end || 255 < end || start < 0) {
                        toast("地址范围错误")
                    } else {
                        while (start <= end) {
                            set.add(start)
                            start++
                        }
                    }
                } catch (e: Exception) {
                    // Non-numeric parts, including ones with spaces such as "1 - 3", fail toInt,
                    // and the exception message is shown.
                    toast(e.message)
                }
            } else {
                toast("设备地址包含多个-字符")
            }
        } else if (addrs.contains(",") && !addrs.contains("-")) {
            //输入的地址包含,字符
            val split = addrs.split(",")
            // Each item is parsed on its own, so one bad item does not discard the valid ones.
            for (item in split) {
                try {
                    val addr = item.toInt()
                    if (addr < 0 || 255 < addr) {
                        toast("地址范围错误")
                    } else {
                        set.add(addr)
                    }
                } catch (e: Exception) {
                    toast(e.message)
                }
            }
        } else if (!addrs.contains(",") && !addrs.contains("-")) {
            try {
                val addr = addrs.toInt()
                if (addr < 0 || 255 < addr) {
                    toast("地址范围错误")
                } else {
                    set.add(addr)
                }
            } catch (e: Exception) {
                toast(e.message)
            }
        } else {
            toast("设备地址输入错误")
        }
        return set
    }

    // Builds one entity from the chosen product and icon. The name is the product type name
    // followed by colorToHex of the gateway address and then of the channel.
    private fun getDeviceEntity(gateWayAddr: Int, addr: Int): DeviceEntity {
        val entity = DeviceEntity()
        entity.name = product.typeName + RgbUtils.colorToHex(gateWayAddr) +
                RgbUtils.colorToHex(addr)
        entity.imageIcon = iconItem.imageUrl
        entity.imageIcon2 = iconItem.imageUrl2
        entity.productId = product.id
        entity.typeId = product.typeId
        entity.st = product.productSt
        if (home != null) {
            entity.homeId = home.homeId
        }
        entity.gatewayId = (activity as GatewayDeviceAddActivity).gateway.id
        // Each entity takes its own next si value from IncreaseId.
        entity.si = IncreaseId.getNextSi()
        entity.brand = brand
        // The parsed address goes into channel, while addr holds the gateway's address.
        entity.channel = addr
        entity.addr = gateWayAddr
        // Every entity here is saved with type 4 and hide 1.
        entity.type = 4
        entity.hide = 1
        return entity
    }

    private fun addViewListener() {
        deviceIcon.setOnClickListener(listener)
        updateModel.setOnClickListener(listener)
        confirm.setOnClickListener(listener)
    }

    // Acts only on RESULT_OK for the icon request with a non-null "result" parcelable. It hides
    // the placeholder and shows the icon's first image in deviceIcon, while cancelling keeps any
    // earlier choice.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == sceneIconRequest) {
                if (data != null) {
                    val iconItem: IconItem? = data.getParcelableExtra("result")
                    if (iconItem != null) {
                        this.iconItem = iconItem
                        selectIcon.visibility = View.GONE
                        Glide.with(this).load(iconItem.imageUrl).apply(GlideUtils.loadDeviceOffOptions())
                            .into(deviceIcon)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
