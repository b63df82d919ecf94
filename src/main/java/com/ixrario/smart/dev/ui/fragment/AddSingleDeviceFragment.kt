/*
 * Collects one device's settings in the fragment's fields, then validates them and writes a single
 * DeviceEntity when confirm is tapped. Product, icon and room come back from picker activities
 * through onActivityResult and are matched by the request codes. Brand, address and channel come
 * from pickHex callbacks, which also fill the labels that the confirm checks read. The lateinit
 * fields stay unset until something is picked, so each read is guarded by isInitialized or by
 * those checks. A successful save stamps device_change in SPUtils and closes the hosting activity.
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

/**
 * Tab "单个设备" of ConfigDeviceActivity: the single-device twin of AddMultiDeviceFragment. The
 * user picks a product, brand, hex address and channel, an icon and optionally a room (preset from
 * the activity's "extra" room id), names the device, and one DeviceEntity is saved.
 */
class AddSingleDeviceFragment : BaseFragment() {
    /**
     * Set only from the product picker result; insertDevice reads its id, typeId and productSt, so
     * it must not run before one is chosen.
     */
    lateinit var product: ProductInfo
    /**
     * Read once in onViewCreated; a stored home_info is a precondition, since the !! throws when
     * none is saved.
     */
    private lateinit var home: HomeBean
    lateinit var iconItem: IconItem
    lateinit var room: RoomEntity
    private lateinit var deviceDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    /**
     * These start at 0, which is the same value a picked 00 gives, so the fields alone cannot tell
     * picked from unpicked.
     */
    var brand = 0
    var addr = 0
    var channel = 0
    /**
     * Request codes used to tell results apart in onActivityResult.
     */
    val getDeviceRoom = 1
    val getSceneIcon = 2
    val getProduct = 3

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_single_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both DAOs come from the same session; the room DAO is also used to resolve room ids in
        // onActivityResult.
        deviceDao = DbManager.getDaoSession(requireContext()).deviceEntityDao
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        addViewListener()
        // 0 (no extra) means no room is preselected.
        val roomId = requireActivity().intent.getLongExtra("extra", 0)
        if (roomId > 0) {
            // An id with no matching room leaves room unset and the label unchanged, so the device
            // is then saved without a room.
            HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)?.let {
                room = it
                requireView().findViewById<TextViewPlus>(R.id.deviceRoom).text = it.name
            }
        }
    }

    /**
     * Saves the device unless one with the same address, channel, brand and st already exists.
     */
    fun insertDevice() {
        // A count above zero of rows in this home with the same address, channel, brand and st
        // rejects the add; address and channel appear in the toast through RgbUtils.colorToHex.
        if (HomeDbUtils.deviceExistByAdrChannel(deviceDao, home.homeId, addr, channel, brand, product.productSt) > 0) {
            toast("地址${RgbUtils.colorToHex(addr)}通道${RgbUtils.colorToHex(channel)}已添加")
            return
        }
        val newDevice = DeviceEntity()
        // Relies on the confirm checks having run: product and iconItem are lateinit and throw if
        // read before they are set.
        newDevice.name = requireView().findViewById<EditText>(R.id.deviceName).text.toString()
        newDevice.imageIcon = iconItem.imageUrl
        newDevice.imageIcon2 = iconItem.imageUrl2
        newDevice.productId = product.id
        newDevice.typeId = product.typeId
        newDevice.st = product.productSt
        newDevice.homeId = home.homeId
        // Room is optional, as in the batch tab.
        if (this::room.isInitialized) {
            newDevice.roomId = room.roomId
            newDevice.roomName = room.name
        }
        // The si is drawn only after the duplicate check, so a rejected add takes none.
        newDevice.si = IncreaseId.getNextSi()
        newDevice.brand = brand
        newDevice.addr = addr
        newDevice.channel = channel
        // One entity, saved in a transaction.
        deviceDao.saveInTx(newDevice)
        toast("添加成功")
        // The current time is stored under device_change, so the value changes with every add.
        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
        // The safe call does nothing once the fragment is detached.
        activity?.finish()
    }

    private fun addViewListener() {
        requireView().findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateBrand).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateAdr).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        requireView().findViewById<Button>(R.id.confirm).setOnClickListener(listener)
    }

    /**
     * Shows a hex pad; the picked value is shown in [textId] and handed to [pick].
     */
    private fun pickHex(title: String, textId: Int, pick: (Int) -> Unit) {
        HexInputDialog(requireContext(), title, object : HexPickListener {
            override fun onHexPick(number: Int, hex: String?) {
                // The dialog's hex string becomes the label text, which is what the confirm checks
                // test; if no value is picked, both the label and the field keep their earlier
                // values.
                requireView().findViewById<TextViewPlus>(textId).text = hex
                pick(number)
            }
        }).show()
    }

    private val listener = View.OnClickListener { v ->
        when (v.id) {
            R.id.confirm -> {
                // Hides the keyboard before any toast, so the message is not covered.
                CommonUtils.hideSoftInput(requireContext(), requireView())
                // The address, channel and brand checks look at the displayed text, which stays
                // empty until a value is picked.
                if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.deviceName).text)) {
                    toast("请输入设备名称")
                } else if (!this::product.isInitialized) {
                    toast("请选择产品类型")
                } else if (!this::iconItem.isInitialized) {
                    toast("请选择设备图标")
                } else if (TextUtils.isEmpty(requireView().findViewById<TextViewPlus>(R.id.brandId).text)) {
                    toast("请设置品牌ID")
                } else if (TextUtils.isEmpty(requireView().findViewById<TextViewPlus>(R.id.deviceAdr).text)) {
                    toast("请设置设备地址")
                } else if (TextUtils.isEmpty(requireView().findViewById<TextViewPlus>(R.id.deviceChannel).text)) {
                    toast("请设置设备通道")
                } else {
                    insertDevice()
                }
            }
            // Each picker is started with its own request code, so onActivityResult can route the
            // result back to the right field.
            R.id.deviceIcon -> startActivityForResult(
                Intent(requireContext(), DeviceIconsActivity::class.java).putExtra("extra", "device"), getSceneIcon
            )
            R.id.updateModel -> startActivityForResult(Intent(requireContext(), SelectProductActivity::class.java), getProduct)
            R.id.updateRoom -> startActivityForResult(Intent(requireContext(), SelectRoomActivity::class.java), getDeviceRoom)
            // Each lambda writes exactly one of brand, addr or channel.
            R.id.updateBrand -> pickHex("品牌ID", R.id.brandId) { brand = it }
            R.id.updateAdr -> pickHex("设备地址", R.id.deviceAdr) { addr = it }
            R.id.updateChannel -> pickHex("设备通道", R.id.deviceChannel) { channel = it }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker, or one that returns no data, leaves every field and label unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                getDeviceRoom -> {
                    // A missing result extra reads as 0 and goes through the same lookup.
                    HomeDbUtils.getRoomByRoomId(roomEntityDao, data.getLongExtra("result", 0))?.let {
                        room = it
                        requireView().findViewById<TextViewPlus>(R.id.deviceRoom).text = it.name
                    }
                }
                getSceneIcon -> {
                    data.getParcelableExtra<IconItem>("result")?.let { icon ->
                        iconItem = icon
                        // The icon's name fills the device name only while the field is empty.
                        val name = requireView().findViewById<EditText>(R.id.deviceName)
                        if (TextUtils.isEmpty(name.text)) name.setText(icon.name)
                        requireView().findViewById<TextViewPlus>(R.id.selectIcon).visibility = View.GONE
                        // Only imageUrl is displayed, using the device "off" options; imageUrl2 is
                        // just stored by insertDevice.
                        Glide.with(this).load(icon.imageUrl)
                            .apply(GlideUtils.loadDeviceOffOptions())
                            .into(requireView().findViewById<ImageView>(R.id.deviceIcon))
                    }
                }
                getProduct -> {
                    data.getParcelableExtra<ProductInfo>("result")?.let { product ->
                        this.product = product
                        requireView().findViewById<TextViewPlus>(R.id.deviceModel).text =
                            product.productBrand + "·" + product.productModel
                        // Brand defaults as in the batch tab: 00 for these st ranges, else unset;
                        // a positive productId is the brand.
                        val brandText = requireView().findViewById<TextViewPlus>(R.id.brandId)
                        // Example: st 15000 gives brand 0 and the label "00". For st 30000 the
                        // label is cleared but brand keeps its previous value, so confirm asks for
                        // a brand again.
                        if (product.productSt in 10000..19999 || product.productSt in 80000..89999 || product.productSt in 90000..99999) {
                            brand = 0
                            brandText.text = "00"
                        } else {
                            brandText.text = ""
                        }
                        // This overrides the st default. For example, st 15000 with productId 5
                        // gives brand 5 and a label of colorToHex(5).
                        if (product.productId > 0) {
                            brandText.text = RgbUtils.colorToHex(product.productId)
                            brand = product.productId
                        }
                    }
                }
            }
        }
        // Results with other request codes, or ones that are not OK, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
