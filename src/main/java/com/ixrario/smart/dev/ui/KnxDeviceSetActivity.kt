/*
 * Lets the user edit one stored device: it loads the DeviceEntity whose id arrives in the "extra"
 * long, shows its name, room, icon, product and a list of configuration entries, and writes each
 * change back through deviceEntityDao. Each row that is tapped opens a sub-screen with
 * startActivityForResult under its own request code, and onActivityResult routes RESULT_OK replies
 * by that code to update both the view and the entity. configData is the shared list behind
 * knxConfigAdapter. It is filled from the entity's configJson, rebuilt when a product change
 * triggers the "params" request, and serialized back to configJson after edits. setLayout must run
 * before showInitData and addViewListener, because both use the DAOs and the adapter it creates.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.model.InputExtra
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
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.ui.widget.UnScrollListView

class KnxDeviceSetActivity : BaseActivity() {
    /**
     * Loaded once in showInitData; every handler changes this same instance and saves the whole
     * row with updateInTx.
     */
    private lateinit var device: DeviceEntity
    lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao: RoomEntityDao
    private lateinit var productEntityDao: ProductEntityDao
    private lateinit var knxConfigAdapter: KnxConfigAdapter

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult, so the five
     * values (1 to 5) must stay distinct.
     */
    private val getDeviceName = 5
    private val getSceneIcon = 2
    private val getProduct = 3
    private val getDeviceRoom = 1
    private val editKnxConfig = 4

    /**
     * Changed in place, and each change is followed by notifyDataSetChanged so the list view
     * redraws.
     */
    private var configData :ArrayList<KnxConfig> = ArrayList()

    /**
     * Position of the entry sent to KnxDeviceConfigActivity; stays -1 until a row is tapped.
     */
    private var editIndex : Int = -1

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_knx_device_set)
        setNavTitle("设备设置",true)
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao

        // Built here with the still-empty list; showInitData fills it later.
        knxConfigAdapter = KnxConfigAdapter(this,configData)
        findViewById<UnScrollListView>(R.id.configList).adapter = knxConfigAdapter

    }

    private fun deleteDevice() {
        ConfirmDialog(this, "是否删除该设备？", object : DialogConfirmListener {
            override fun onDialogConfirm(boolean: Boolean, any: Any?) {
                if (boolean) {
                    // The row is kept and marked with flag -1 instead of being removed, and the
                    // change time is recorded under "device_change", as on rename.
                    device.flag = -1
                    deviceEntityDao.updateInTx(device)
                    //更新操作时间
                    SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                    finish()
                }
            }
        }).show()
    }

    override fun showInitData() {
        // A missing extra gives id 0L.
        val id = intent.getLongExtra("extra", 0L)
        device = deviceEntityDao.load(id)
        findViewById<TextViewPlus>(R.id.deviceName).setText(device.name)
        findViewById<TextViewPlus>(R.id.deviceRoom).setText(device.roomName)
        Glide.with(this).load(device.imageIcon).apply(GlideUtils.loadDeviceOffOptions())
            .into(findViewById<ImageView>(R.id.deviceIcon))

        // unique() lookup by productId; if no product row matches, the model text is left unset.
        var dbProduct = productEntityDao.queryBuilder()
            .where(ProductEntityDao.Properties.ProductId.eq(device.productId)).unique()

        if(dbProduct != null){
            findViewById<TextViewPlus>(R.id.deviceModel).setText("${dbProduct.productBrand}·${dbProduct.typeName}")
        }

        // An empty or null configJson leaves the list empty; addAll appends, so this assumes the
        // list is still empty here.
        if(!TextUtils.isEmpty(device.configJson)){
            configData.addAll(gson.fromJson<ArrayList<KnxConfig>>(device.configJson,object : TypeToken<ArrayList<KnxConfig>>() {}.type))
            knxConfigAdapter.notifyDataSetChanged()
        }

    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateIcon).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)
        findViewById<Button>(R.id.deviceDelete).setOnClickListener(listener)

        findViewById<UnScrollListView>(R.id.configList).setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                editIndex = position
                // The tapped position is used directly as an index into configData and is
                // remembered in editIndex for the reply.
                startActivityForResult(Intent(this@KnxDeviceSetActivity,KnxDeviceConfigActivity::class.java).putExtra("extra", configData[position]),editKnxConfig)
            }
        })

    }

    /**
     * Compares the clicked view's id with each row's id, looked up at click time; the first branch
     * that matches runs.
     */
    private var listener = View.OnClickListener { view ->
        when (view.id) {
            //更新设备名称
            findViewById<RelativeLayout>(R.id.updateName).id -> {
                startActivityForResult(
                    Intent(this@KnxDeviceSetActivity, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("设备名称", "请输入设备名称", device.name)), getDeviceName
                )
            }

            //更新设本地图标
            findViewById<RelativeLayout>(R.id.updateIcon).id -> {
                startActivityForResult(
                    Intent(this@KnxDeviceSetActivity, DeviceIconsActivity::class.java)
                        .putExtra("extra", "device"), getSceneIcon
                )
            }

            //更新设备型号
            findViewById<RelativeLayout>(R.id.updateModel).id -> {
                startActivityForResult(
                    Intent(this@KnxDeviceSetActivity, SelectProductActivity::class.java), getProduct
                )
            }


            //更新设备区域
            findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                startActivityForResult(
                    Intent(this@KnxDeviceSetActivity, SelectRoomActivity::class.java), getDeviceRoom
                )
            }

            //删除设备
            findViewById<Button>(R.id.deviceDelete).id -> {
                deleteDevice()

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancel, skips all handling; super is still
        // called at the end.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    //重命名
                    getDeviceName -> {
                        // A null intent or a missing "result" string leaves the name unchanged.
                        data?.getStringExtra("result")?.let {
                            findViewById<TextViewPlus>(R.id.deviceName).setText(it)
                            device.name = it
                            deviceEntityDao.updateInTx(device)
                            //更新操作时间
                            SPUtils.getInstance().setLong("device_change", System.currentTimeMillis())
                        }
                    }
                    //图标
                    getSceneIcon -> {
                        data?.let {
                            it.getParcelableExtra<IconItem>("result")?.let {
                                // Both imageIcon and imageIcon2 are replaced from the chosen
                                // IconItem, but only imageUrl is displayed.
                                Glide.with(this).load(it.imageUrl).apply(GlideUtils.loadDeviceOffOptions())
                                    .into(findViewById<ImageView>(R.id.deviceIcon))
                                //设置更新的图标
                                device.imageIcon = it.imageUrl
                                device.imageIcon2 = it.imageUrl2
                                //更新图标
                                deviceEntityDao.updateInTx(device)
                            }
                        }
                    }
                    //修改所在房间
                    getDeviceRoom -> {
                        data?.let {
                            // A missing result gives roomId 0; if the room lookup returns null,
                            // the device is not changed.
                            var roomId = it.getLongExtra("result",0)
                            var roomDb = HomeDbUtils.getRoomByRoomId(roomEntityDao,roomId)
                            roomDb?.let {
                                findViewById<TextViewPlus>(R.id.deviceRoom).setText(roomDb.name)
                                device.roomId = roomDb.roomId
                                device.roomName = roomDb.name
                                deviceEntityDao.updateInTx(device)
                            }
                        }
                    }

                    //选择产品型号
                    getProduct -> {
                        data?.let {
                            it.getParcelableExtra<ProductInfo>("result")?.let {

                                findViewById<TextViewPlus>(R.id.deviceModel).setText("${it.productBrand}·${it.typeName}")
                                // The parameter request runs asynchronously, while the product
                                // fields below are saved right away. Its reply later replaces
                                // configData with entries for the new product.
                                getParamList(it.id)
                                device.productId = it.id
                                device.typeId = it.typeId
                                device.st = it.productSt
                                deviceEntityDao.updateInTx(device)
                            }
                        }
                    }

                    editKnxConfig ->{
                        data?.getParcelableExtra<KnxConfig>("result")?.let {
                            LogUtils.error(gson.toJson(it))
                            val listSize = configData.size
                            // Keeps writes inside the list. With editIndex -1, or with editIndex 3
                            // against a list of size 3 after a params reply shrank it, nothing is
                            // replaced, but the list is still saved below.
                            if(editIndex >= 0 && listSize > editIndex){
                                configData[editIndex] = it
                            }
                            knxConfigAdapter.notifyDataSetChanged()
                            // configJson is written here, when an edited entry comes back. A list
                            // rebuilt in onApiResponseSuccess is stored when it arrives.
                            device.configJson = gson.toJson(configData)
                            deviceEntityDao.updateInTx(device)
                        }
                    }



                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Sends no request when no "user_token" is stored; the reply is tagged "params" for
     * onApiResponseSuccess.
     */
    private fun getParamList(productId: Long){
        SPUtils.getInstance()?.getString("user_token")?.let {
            var request = RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(productId, ""))
            enqueueCall(request, "params")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "params" -> {
                // If the parse gives null, the block is skipped and the current list stays.
                var param = gson.fromJson<List<ProCategoryParam>>(data, object : TypeToken<List<ProCategoryParam>>() {}.type)

                param?.let {
                    // Old entries are dropped even if the new product yields none, so configJson
                    // can become an empty list.
                    configData.clear()
                    for (item in it) {
                        // The third KnxConfig argument encodes the type: 2 for "value", 1 for
                        // "enum", 0 for "bool". Any other type is dropped, so [value, bool, text]
                        // gives two entries.
                        when(item.type){
                            "value" -> {
                                configData.add(KnxConfig(item.fn,item.name,2))
                            }
                            "enum" -> {
                                var items = ArrayList<KnxConfigEnum>()
                                item.enums?.forEach {
                                    // Each enum option passes its fv as both the second and the
                                    // third argument.
                                    items.add(KnxConfigEnum(it.value,it.fv,it.fv))
                                }
                                configData.add(KnxConfig(item.fn,item.name,1,items))
                            }
                            "bool" -> {
                                // A bool parameter gets two fixed options, numbered 1 and 0.
                                configData.add(KnxConfig(item.fn,item.name,0, arrayListOf(KnxConfigEnum("开",1,1),KnxConfigEnum("关",0,0))))
                            }
                        }
                    }

                    knxConfigAdapter.notifyDataSetChanged()
                    device.configJson = gson.toJson(configData)
                    deviceEntityDao.updateInTx(device)

                }
            }
        }
    }

}
