/*
 * Collects a name, icon, product and room for a new KNX device, builds its configuration rows from
 * the product's parameters fetched over the API, and saves the result to the local database.
 * Clicks go through one shared listener that opens picker screens with startActivityForResult, and
 * onActivityResult stores each returned value in a lateinit field. Choosing a product calls
 * getParamList, whose response in onApiResponseSuccess rebuilds configData. Tapping a row opens an
 * editor, and its result replaces that row in place. The confirm button checks that every required
 * field is set, then calls insertDevice.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.common.IncreaseId
import com.ixrario.smart.dev.model.KnxConfig
import com.ixrario.smart.dev.model.KnxConfigEnum
import com.ixrario.smart.dev.ui.adapter.KnxConfigAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.ui.widget.UnScrollListView

class KnxDeviceAddActivity : BaseActivity() {
    private lateinit var roomEntityDao: RoomEntityDao

    /**
     * Request codes that pair each launched picker with its branch in onActivityResult, so all
     * four values (including editKnxConfig) must stay distinct.
     */
    private val getSceneIcon = 2
    private val getDeviceRoom = 1
    private val getProduct = 3

    /**
     * The entity is created once, and its fields are copied in only when the device is saved.
     */
    private var device = DeviceEntity()
    /**
     * These lateinit fields stay unset until their pickers return a result, and the confirm
     * handler checks isInitialized before reading them.
     */
    private lateinit var product: ProductInfo
    private lateinit var iconItem: IconItem
    private lateinit var room: RoomEntity

    /**
     * The adapter holds this same list instance, so it is only ever changed in place and then
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private var configData = ArrayList<KnxConfig>()
    private lateinit var knxConfigAdapter: KnxConfigAdapter
    private val editKnxConfig = 4

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_knx_device_add)
        setNavTitle("添加设备", true)
        setNavRight(
            "确定",
            listener
        )

        // Kept so that the room id returned by the room picker can be resolved to a full
        // RoomEntity.
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao

        knxConfigAdapter = KnxConfigAdapter(this, configData)
        val configList = findViewById<UnScrollListView>(R.id.configList)
        configList.adapter = knxConfigAdapter
    }

    /**
     * Reading product, room or iconItem before they are set throws
     * UninitializedPropertyAccessException, so this is only called after the listener's checks
     * pass.
     */
    private fun insertDevice() {
        val deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        device.name = findViewById<EditText>(R.id.deviceName).text.toString()
        device.imageIcon = iconItem.imageUrl
        device.imageIcon2 = iconItem.imageUrl2
        device.productId = product.id
        device.typeId = product.typeId
        device.st = product.productSt

        device.roomId = room.roomId
        device.roomName = room.name
        device.homeId = room.homeId

        device.si = IncreaseId.getNextSi()

        device.type = 1

        // The rows are serialized as they stand, including any values changed in the config
        // editor.
        device.configJson = gson.toJson(configData)

        // The screen closes right after the save, so one device is stored for each visit.
        deviceEntityDao.saveInTx(device)
        toast("添加成功")
        finish()

    }

    /**
     * One listener serves every clickable view and picks a branch by comparing the clicked view's
     * id with each looked-up view's id.
     */
    private val listener = View.OnClickListener {
        when {
            it.id == findViewById<TextView>(R.id.navRight).id -> {

                val deviceName = findViewById<EditText>(R.id.deviceName)
                // The checks run in order (name, product, room, icon), and the first missing value
                // shows its toast and stops the save.
                if (TextUtils.isEmpty(deviceName.text)) {
                    toast("请输入设备名称")
                    return@OnClickListener
                }
                if (!this::product.isInitialized) {
                    toast("请选择产品类型")
                    return@OnClickListener
                }
                if (!this::room.isInitialized) {
                    toast("请选择所属房间")
                    return@OnClickListener
                }
                if (!this::iconItem.isInitialized) {
                    toast("请选择设备图标")
                    return@OnClickListener
                }
                insertDevice()

            }
            it.id == findViewById<ImageView>(R.id.deviceIcon).id -> {
                startActivityForResult(
                    Intent(this, DeviceIconsActivity::class.java)
                        .putExtra("extra", "device"), getSceneIcon
                )
            }

            it.id ==  findViewById<RelativeLayout>(R.id.updateModel).id -> {
                startActivityForResult(
                    Intent(this, SelectProductActivity::class.java),
                    getProduct
                )
            }

            it.id == findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                startActivityForResult(
                    Intent(
                        this,
                        SelectRoomActivity::class.java
                    ), getDeviceRoom
                )

            }
        }
    }

    /**
     * The confirm button's listener is attached in setLayout through setNavRight, so only the
     * picker views and the config list are wired here.
     */
    override fun addViewListener() {
        findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)

        val configList = findViewById<UnScrollListView>(R.id.configList)
        configList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The tapped position is saved so that the editor's result can be written back to
                // the same row.
                editIndex = position
                startActivityForResult(
                    Intent(
                        this@KnxDeviceAddActivity,
                        KnxDeviceConfigActivity::class.java
                    ).putExtra(
                        "extra", configData[position]
                    ), editKnxConfig
                )
            }
        }
    }

    /**
     * The value -1 means no row is being edited, and the bounds check in onActivityResult rejects
     * it.
     */
    private var editIndex: Int = -1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, but super is still called for every request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                getSceneIcon -> {
                    if (data != null) {
                        val iconItem = data.getParcelableExtra<IconItem>("result")
                        if (iconItem != null) {
                            this.iconItem = iconItem
                            // Picking an icon replaces whatever name was typed with the icon's
                            // name.
                            findViewById<EditText>(R.id.deviceName).setText(iconItem.name)
                            val selectIcon = findViewById<TextViewPlus>(R.id.selectIcon)
                            selectIcon.visibility = View.GONE
                            Glide.with(this)
                                .load(iconItem.imageUrl)
                                .apply(GlideUtils.loadDeviceOffOptions())
                                .into(findViewById<ImageView>(R.id.deviceIcon))
                        }
                    }

                }
                getDeviceRoom -> {
                    if (data != null) {
                        // If the extra is missing, 0 is used; when the lookup finds no room, the
                        // previous selection and label stay as they were.
                        val roomId = data.getLongExtra("result", 0)
                        val roomEntity = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                        if (roomEntity != null) {
                            val deviceRoom = findViewById<TextViewPlus>(R.id.deviceRoom)
                            deviceRoom.text = roomEntity.name
                            room = roomEntity
                        }
                    }

                }
                getProduct -> {
                    if (data != null) {
                        val p = data.getParcelableExtra<ProductInfo>("result")
                        if (p != null) {
                            product = p
                            val deviceModel = findViewById<TextViewPlus>(R.id.deviceModel)
                            deviceModel.text = p.productBrand + "·" + p.typeName
                            // Each product choice fetches the parameters again, and that response
                            // clears configData, so edits made under the previous product are
                            // lost.
                            getParamList(p.id)
                        }
                    }
                }
                editKnxConfig -> {
                    val configs = data?.getParcelableExtra<KnxConfig>("result")
                    if (configs != null) {
                        LogUtils.error(gson.toJson(configs))
                        val size = configData.size
                        // With 3 rows, editIndex 2 replaces the last row, while editIndex 3 or -1
                        // leaves the list unchanged; the adapter is still refreshed in every case.
                        if (editIndex >= 0 && size > editIndex) {
                            configData[editIndex] = configs
                        }
                        knxConfigAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getParamList(id: Long) {
        // The request is sent only when a token is stored; without one nothing happens and the
        // config list keeps its old rows.
        SPUtils.getInstance()?.getString("user_token")?.let {
            enqueueCall(
                RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(id, "")),
                "params"
            )
        }
    }

    /**
     * The tag "params" matches the tag passed to enqueueCall in getParamList, which is how this
     * response is told apart.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "params" -> {
                // The TypeToken keeps the List element type, so Gson builds ProCategoryParam
                // objects instead of generic maps.
                val typeToken = object : TypeToken<List<ProCategoryParam>>() {}.type
                val configParam =
                    gson.fromJson<List<ProCategoryParam>>(data, typeToken)
                if (configParam != null) {
                    configData.clear()
                    configParam.forEach {
                        // A bool parameter becomes a row with third argument 0 and two fixed
                        // options (values 1 and 0), value becomes 2 with no options, and enum
                        // becomes 1 with its own options; any other type adds no row.
                        when (it.type) {
                            "bool" -> {
                                configData.add(
                                    KnxConfig(
                                        it.fn,
                                        it.name,
                                        0,
                                        arrayListOf(
                                            KnxConfigEnum("开", 1, 1),
                                            KnxConfigEnum("关", 0, 0)
                                        )
                                    )
                                )
                            }
                            "value" -> {
                                configData.add(KnxConfig(it.fn, it.name, 2))
                            }
                            "enum" -> {
                                val knxEnums = ArrayList<KnxConfigEnum>()
                                // A null enums list leaves knxEnums empty, and each option uses fv
                                // for both of its numeric arguments.
                                it.enums?.forEach { enum ->
                                    knxEnums.add(KnxConfigEnum(enum.value, enum.fv, enum.fv))
                                }
                                configData.add(KnxConfig(it.fn, it.name, 1, knxEnums))
                            }
                        }
                    }
                    // Refreshing once after the loop redraws all the rebuilt rows; an empty
                    // parameter list leaves an empty config list.
                    knxConfigAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
