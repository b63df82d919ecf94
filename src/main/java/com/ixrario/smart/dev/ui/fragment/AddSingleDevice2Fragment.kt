/*
 * Lets the user register one device under a gateway by picking an icon, room, model and channel,
 * then storing it in the local database. Icon and room come back from other screens through
 * onActivityResult, while model and channel come from dialogs inside the click listener. Each
 * choice is kept in a lateinit property or in the device entity. The confirm button checks that
 * every choice has been made before insertDevice builds and saves the record and closes the host
 * activity.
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
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.ui.DeviceIconsActivity
import com.ixrario.smart.dev.ui.GatewayDeviceAddActivity
import com.ixrario.smart.dev.ui.SelectRoomActivity
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.ui.widget.NumberInputDialog
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

class AddSingleDevice2Fragment : BaseFragment() {
    /**
     * Request codes that onActivityResult matches to tell a room pick from an icon pick.
     */
    internal val getDeviceRoom = 1
    internal val getSceneIcon = 2
    private lateinit var homeInfo: HomeBean
    private lateinit var roomEntityDao: RoomEntityDao

    /**
     * Built up step by step: the channel dialog writes the channel directly, and insertDevice
     * fills in every other field just before saving.
     */
    internal var device: DeviceEntity = DeviceEntity()

    /**
     * These stay uninitialised until the user picks each one, and the confirm branch checks
     * isInitialized before insertDevice reads them.
     */
    internal lateinit var product: ProductInfo
    internal lateinit var iconItem: IconItem
    internal lateinit var room: RoomEntity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_single_device2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if no home info has been stored under this key.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomEntityDao = DbManager.getDaoSession(requireContext()).roomEntityDao

        addViewListener()

    }



    /**
     * One listener serves every clickable view and branches on the view id, so a new button needs
     * a branch here and a setOnClickListener call in addViewListener.
     */
    private val listener= object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.deviceIcon -> {
                    startActivityForResult(
                        Intent(requireContext(), DeviceIconsActivity::class.java)
                            .putExtra("extra", "device"),
                        getSceneIcon
                    )
                }
                R.id.updateRoom -> {
                    startActivityForResult(Intent(requireContext(), SelectRoomActivity::class.java), getDeviceRoom)
                }
                R.id.updateModel -> {


                    MenuListDialog<String>(requireContext())
                        .setMenuItems(arrayListOf("调光灯", "色温灯", "RGBW"), object : MenuListDialog.OnMenuItemClickedListener<String> {
                            override fun menuItemClicked(value: String, position: Int) {
                                requireView().findViewById<TextViewPlus>(R.id.deviceModel).text = value
                                product = ConfigData.daliProductList[position]

                            }

                        })
                        .show()
                }
                R.id.updateChannel -> {
                    NumberInputDialog(requireContext(), "设备通道", object : HexPickListener{
                        // The number is stored on the device, while the hex text is only shown on
                        // screen.
                        override fun onHexPick(number: Int, hex: String?) {

                            requireView().findViewById<TextViewPlus>(R.id.deviceChannel).text = hex
                            device.channel = number
                        }

                    }).show()

                }
                // The checks run in a fixed order, and the first one that fails shows its prompt
                // and returns, so insertDevice only runs when every field is set.
                R.id.confirm -> {
                    CommonUtils.hideSoftInput(requireContext(), requireView())

                    if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.deviceName).text)) {
                        toast("请输入设备名称")
                        return
                    }
                    // The label on this is needed because the code runs inside the anonymous
                    // listener object, not the fragment.
                    if (!this@AddSingleDevice2Fragment::product.isInitialized) {
                        toast("请选择产品类型")
                        return
                    }
                    if (!this@AddSingleDevice2Fragment::room.isInitialized) {
                        toast("请选择所属房间")
                        return
                    }
                    if (!this@AddSingleDevice2Fragment::iconItem.isInitialized) {
                        toast("请选择设备图标")
                        return
                    }

                    // This checks the label text and not device.channel, so the channel only
                    // counts as set once the dialog has written to the label.
                    if (TextUtils.isEmpty(requireView().findViewById<TextViewPlus>(R.id.deviceChannel).text)) {
                        toast("请设置设备通道")
                        return
                    }
                    insertDevice()
                }
            }
        }



    }

    /**
     * Only the "control" tag is handled, and it shows the server's message; any other tag is
     * ignored.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "control" -> {
                toast(msg)
            }
        }
    }

    /**
     * Relies on product, room and iconItem already being set, which the confirm checks guarantee.
     */
    internal fun insertDevice() {
        val deviceEntityDao = DbManager.getDaoSession(requireContext()).deviceEntityDao


        device.name = requireView().findViewById<EditText>(R.id.deviceName).text.toString()
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt

        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId
        device.si = IncreaseId.getNextSi()
        device.type = 4
        device.hide = 1
        device.brand = 16
        // The host activity must be GatewayDeviceAddActivity, or these casts throw
        // ClassCastException; the device takes that gateway's id and address.
        device.gatewayId = (activity as GatewayDeviceAddActivity).gateway.id
        device.addr = (activity as GatewayDeviceAddActivity).gateway.addr

        // Saves the entity in a transaction through the device DAO.
        deviceEntityDao.saveInTx(device)
        toast("添加成功")
        // Stores the current time under "device_change" so that code reading this key can see a
        // device was added.
        SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
        activity?.finish()
    }

    /**
     * Calls requireView, so it must run after the view exists, which is why onViewCreated calls
     * it.
     */
    private fun addViewListener() {

        requireView().findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)

        requireView().findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateChannel).setOnClickListener(listener)
        requireView().findViewById<Button>(R.id.confirm).setOnClickListener(listener)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or failed results are ignored, but super is still called at the end.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                getSceneIcon -> {
                    val item = data?.getParcelableExtra<IconItem>("result")
                    // A result with no icon leaves any earlier icon choice as it was.
                    item?.let {
                        iconItem = item
                        // The icon's name fills the name field only when it is empty, so a name
                        // the user typed is kept.
                        if(TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.deviceName).text)) {

                            requireView().findViewById<EditText>(R.id.deviceName).setText(item.name)
                        }
                        requireView().findViewById<TextViewPlus>(R.id.selectIcon).visibility = View.GONE
                        val requestOptions = GlideUtils.loadDeviceOffOptions()

                        Glide.with(this).load(item.imageUrl).apply(requestOptions).into(requireView().findViewById<ImageView>(R.id.deviceIcon))
                    }
                }
                getDeviceRoom -> {//选择房间
                    if (data != null) {
                        // A missing extra gives 0. If no room matches the id, the room stays unset
                        // and confirm will still ask for one.
                        val roomId = data.getLongExtra("result", 0)
                        val roomEntity1 = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                        if (roomEntity1 != null) {
                            room = roomEntity1
                            requireView().findViewById<TextViewPlus>(R.id.deviceRoom).text = roomEntity1.name
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
