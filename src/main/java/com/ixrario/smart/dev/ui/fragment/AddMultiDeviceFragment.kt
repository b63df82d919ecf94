/*
 * Creates a batch of device records in the local database from one form: the user picks a product,
 * icon, brand and optional room, then types hex addresses and channels. onViewCreated loads the
 * DAOs and the saved home and wires one shared click listener. The selection screens report back
 * through onActivityResult, which fills the lateinit fields and the brand. Confirm checks that
 * those choices exist, then insertMultiDevice parses both inputs with getInputSet and saves one
 * DeviceEntity per address and channel pair in a single transaction.
 */
package com.ixrario.smart.dev.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.ui.DeviceIconsActivity
import com.ixrario.smart.dev.ui.SelectProductActivity
import com.ixrario.smart.dev.ui.SelectRoomActivity
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

import java.util.HashSet

class AddMultiDeviceFragment : BaseFragment() {
    /**
     * product, iconItem and room stay unset until a selection screen returns them (room may also
     * come from the launching intent), so every read of them is guarded by isInitialized or
     * follows that check.
     */
    lateinit var product: ProductInfo
    private lateinit var home: HomeBean
    lateinit var iconItem: IconItem
    lateinit var room: RoomEntity
    private lateinit var deviceDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * Brand code copied into every new device; it is set either from the hex dialog or from the
     * chosen product.
     */
    var brand = 0
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell which selection came back.
     */
    val getDeviceRoom = 1
    val getSceneIcon = 2
    val getProduct = 3

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_multi_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deviceDao = DbManager.getDaoSession(requireContext()).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao
        // The home must already be stored under home_info; the !! throws if it is absent.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        addViewListener()
        // A positive room id in the launching intent preselects the room; the default 0 means no
        // room is set.
        val roomId = requireActivity().intent.getLongExtra("extra", 0)
        if (roomId > 0) {
            val quick = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
            if (quick != null) {
                room = quick
                requireView().findViewById<TextViewPlus>(R.id.deviceRoom).text = quick.name
            }
        }
    }

    /**
     * Builds every address and channel combination; for example, addresses "01-03" with channel
     * "0A" give three devices. An empty set returns silently because getInputSet has already shown
     * why. The first pair found in the database aborts the whole batch before anything is saved,
     * so no partial batch is written.
     */
    fun insertMultiDevice() {
        val addInputSet = getInputSet(requireView().findViewById<EditText>(R.id.deviceAdr).text.toString())
        val chanels = getInputSet(requireView().findViewById<EditText>(R.id.deviceChannel).text.toString())
        if (addInputSet.isEmpty() || chanels.isEmpty()) {
            return
        }
        val deviceEntities = ArrayList<DeviceEntity>()
        for (e in addInputSet) {
            for (e2 in chanels) {
                val exist = HomeDbUtils.deviceExistByAdrChannel(
                    deviceDao, home.homeId, e, e2, brand, product.productSt
                )
                if (exist > 0) {
                    toast("地址${RgbUtils.colorToHex(e)}通道${RgbUtils.colorToHex(e2)}已添加")
                    return
                }
                deviceEntities.add(getDeviceEntity(e, e2))
            }
        }
        // All new devices are written in one transaction.
        deviceDao.saveInTx(deviceEntities)
        toast("添加成功")
        // Stores the current time under device_change before closing the screen.
        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
        activity?.finish()
    }

    /**
     * Reads hex text in one of three forms: a range "a-b", a list "a,b,c" or a single value, all
     * limited to 0..255. Text containing both separators is rejected. Errors show a toast and the
     * set collected so far is returned, so a bad range gives an empty set. For example, "0a-0c"
     * gives {10, 11, 12}, and empty text fails parsing and gives an empty set.
     */
    private fun getInputSet(addrs: String): Set<Int> {
        val adrSet = HashSet<Int>()
        if (addrs.contains("-") && !addrs.contains(",")) {
            val split = addrs.split("-")
            // Input such as "01-02-03" splits into three parts and is refused here.
            if (split.size == 2) {
                try {
                    var begin = Integer.parseInt(split[0], 16)
                    val end = Integer.parseInt(split[1], 16)
                    // The start must be strictly below the end, so "05-05" counts as a range error
                    // even though it names one valid address.
                    if (begin + 1 > end || end > 255 || begin < 0) {
                        toast("地址范围错误")
                    } else {
                        while (begin <= end) {
                            adrSet.add(begin)
                            begin++
                        }
                    }
                } catch (e: Exception) {
                    toast(e.message)
                }
            } else {
                toast("设备地址包含多个-字符")
            }
        } else if (addrs.contains(",") && !addrs.contains("-")) {
            val split2 = addrs.split(",")
            // Each list entry is checked on its own: "01,zz,03" toasts for "zz" and still returns
            // {1, 3}.
            for (s2 in split2) {
                try {
                    val adr = Integer.parseInt(s2, 16)
                    if (adr < 0 || adr > 255) {
                        toast("地址范围错误")
                        continue
                    }
                    adrSet.add(adr)
                } catch (e: Exception) {
                    toast(e.message)
                }
            }
        } else if (!addrs.contains(",") && !addrs.contains("-")) {
            try {
                val adr = Integer.parseInt(addrs, 16)
                if (adr < 0 || adr > 255) {
                    toast("地址范围错误")
                } else {
                    adrSet.add(adr)
                }
            } catch (e: Exception) {
                toast(e.message)
            }
        } else {
            toast("设备地址输入错误")
        }
        return adrSet
    }

    /**
     * The name joins the product type name with the hex forms of the address and the channel. Room
     * fields are filled only when a room was chosen, and si takes the next value from IncreaseId.
     */
    private fun getDeviceEntity(addr: Int, channel: Int): DeviceEntity {
        val newDevice = DeviceEntity()
        newDevice.name = product.typeName + RgbUtils.colorToHex(addr) + RgbUtils.colorToHex(channel)
        newDevice.imageIcon = iconItem.imageUrl
        newDevice.imageIcon2 = iconItem.imageUrl2
        newDevice.productId = product.id
        newDevice.typeId = product.typeId
        newDevice.st = product.productSt
        if (home != null) {
            newDevice.homeId = home.homeId
        }
        if (this::room.isInitialized) {
            newDevice.roomId = room.roomId
            newDevice.roomName = room.name
        }
        newDevice.si = IncreaseId.getNextSi()
        newDevice.brand = brand
        newDevice.channel = channel
        newDevice.addr = addr
        return newDevice
    }

    private fun addViewListener() {
        requireView().findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateBrand).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        requireView().findViewById<Button>(R.id.confirm).setOnClickListener(listener)
    }

    /**
     * Each click compares the view id with ids looked up again from the layout. Confirm checks the
     * inputs in a fixed order and stops at the first missing one with a toast.
     */
    private var listener = View.OnClickListener { v ->
        when (v.id) {
            requireView().findViewById<Button>(R.id.confirm).id -> {
                CommonUtils.hideSoftInput(requireContext(), requireView())
                if (!this::product.isInitialized) {
                    toast("请选择产品类型")
                } else if (!this::iconItem.isInitialized) {
                    toast("请选择设备图标")
                } else if (TextUtils.isEmpty(requireView().findViewById<TextViewPlus>(R.id.brandId).text)) {
                    toast("请设置品牌ID")
                } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.deviceAdr).text)) {
                    toast("请设置设备地址")
                } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.deviceChannel).text)) {
                    toast("请设置设备通道")
                } else {
                    insertMultiDevice()
                }
            }

            requireView().findViewById<ImageView>(R.id.deviceIcon).id -> {
                startActivityForResult(
                    Intent(requireContext(), DeviceIconsActivity::class.java).putExtra("extra", "device"),
                    getSceneIcon
                )
            }

            requireView().findViewById<RelativeLayout>(R.id.updateModel).id -> {
                startActivityForResult(Intent(requireContext(), SelectProductActivity::class.java), getProduct)
            }

            requireView().findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                startActivityForResult(Intent(requireContext(), SelectRoomActivity::class.java), getDeviceRoom)
            }

            requireView().findViewById<RelativeLayout>(R.id.updateBrand).id -> {
                // The dialog returns the numeric code, which is stored in brand, and the display
                // text, which is shown in brandId.
                HexInputDialog(requireContext(), "品牌ID", object : HexPickListener {
                    override fun onHexPick(key: Int, value: String?) {
                        requireView().findViewById<TextViewPlus>(R.id.brandId).text = value
                        brand = key
                    }
                }).show()
            }
        }
    }

    /**
     * Results are ignored unless they are RESULT_OK; each branch reads its value from the "result"
     * extra and leaves the current choice unchanged when data or the value is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getDeviceRoom) {
                //切换房间
                if (data != null) {
                    val id = data.getLongExtra("result", 0)
                    val quick = HomeDbUtils.getRoomByRoomId(roomEntityDao, id)
                    if (quick != null) {
                        room = quick
                        requireView().findViewById<TextViewPlus>(R.id.deviceRoom).text = quick.name
                    }
                }
            } else if (requestCode == getSceneIcon) {
                if (data != null) {
                    val icon = data.getParcelableExtra<IconItem>("result")
                    if (icon != null) {
                        iconItem = icon
                        requireView().findViewById<TextViewPlus>(R.id.selectIcon).visibility = View.GONE
                        Glide.with(this).load(icon.imageUrl)
                            .apply(GlideUtils.loadDeviceOffOptions())
                            .into(requireView().findViewById<ImageView>(R.id.deviceIcon))
                    }
                }
            } else if (requestCode == getProduct) {
                if (data != null) {
                    val product = data.getParcelableExtra<ProductInfo>("result")
                    if (product != null) {
                        this.product = product
                        //特殊型号处理值
                        requireView().findViewById<TextViewPlus>(R.id.deviceModel).text =
                            product.productBrand + "·" + product.productModel
                        // Products whose productSt lies in 10000..19999, 80000..89999 or
                        // 90000..99999 get brand 0 shown as "00". Other products show the brand
                        // row and clear its text, while brand keeps its previous value until the
                        // dialog sets it. A positive productId then overrides both cases; for
                        // example, productSt 12345 with productId 5 ends with brand 5.
                        if (product.productSt in 10000..19999 || product.productSt in 80000..89999 || product.productSt in 90000..99999) {
                            brand = 0
                            requireView().findViewById<TextViewPlus>(R.id.brandId).text = "00"
                        } else {
                            requireView().findViewById<RelativeLayout>(R.id.updateBrand).visibility = View.VISIBLE
                            requireView().findViewById<TextViewPlus>(R.id.brandId).text = ""
                        }
                        if (product.productId > 0) {
                            requireView().findViewById<TextViewPlus>(R.id.brandId).text =
                                RgbUtils.colorToHex(product.productId)
                            brand = product.productId
                        }
                    }
                }
            }
        }
        // The superclass is called after the fragment has handled the result.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
