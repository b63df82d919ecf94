/*
 * Lets the user edit one stored device record: its name, SI number, icon, room, product model and
 * port, or set its flag to -1 after a confirmation. showInitData loads the device by the id passed
 * as "extra" and decodes its configJson into d485Config. The shared click listener opens picker or
 * input activities with request codes from the int fields, and onActivityResult applies each
 * returned value to device, saves it through deviceEntityDao and writes the current time under
 * "device_change". device and d485Config are lateinit, so clicks and results rely on showInitData
 * having run first.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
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
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.model.D485Config
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class Device232SetActivity :BaseActivity(){

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; the seven
     * values 1 to 7 must stay distinct, because the when there runs only the first branch whose
     * code matches.
     */
    val getDeviceName = 1
    val getDeviceIcon = 2
    val getDeviceRoom = 3
    val getProduct = 4
    val getDeviceSi = 5

    private lateinit var productEntityDao: ProductEntityDao
    lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var roomEntityDao:RoomEntityDao
    lateinit var device: DeviceEntity

    private lateinit var home: HomeBean

    /**
     * Shares one branch with getSpeedConfig in onActivityResult, where the returned string is
     * stored whole as otherConfig.
     */
    private val getVideoConfig=6

    private val getSpeedConfig=7

    /**
     * Decoded from device.configJson in showInitData; the port menu edits it and
     * updateDeviceConfig writes it back as JSON.
     */
    private lateinit var d485Config:D485Config

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_232_set)
        setNavTitle("设备设置",true)

        // The cast is non-nullable, so a null result from getJsonInfo would throw here rather than
        // leave home unset.
        home = SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java) as HomeBean
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
        roomEntityDao = DbManager.getDaoSession(this).roomEntityDao

    }


    /**
     * Only the "control" and "location" tags show msg as a toast; a success with any other tag
     * does nothing.
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {

        when(tag){
            "control"->{
                toast(msg)
            }
            "location"->{
                toast(msg)
            }
        }

    }


    /**
     * Keeps the row and sets flag to -1, then saves, records the change time and closes the
     * screen; if the dialog returns false, the device stays unchanged.
     */
    fun deleteDevice(){

        ConfirmDialog(this,"是否删除该设备？", DialogConfirmListener { result, value ->
            if(result){
                device.flag = -1
                deviceEntityDao.updateInTx(device)
                SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                finish()
            }


        }).show()
    }

    /**
     * All seven controls share the one listener, which tells them apart by view id.
     */
    override fun addViewListener() {

        findViewById<RelativeLayout>(R.id.updateName).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.updateModel).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.updateSi).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.updateIcon).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.updateRoom).setOnClickListener(listener)

        findViewById<Button>(R.id.deviceDelete).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.updatePort).setOnClickListener(listener)
    }

    // 点击事件
    private val listener = View.OnClickListener {

        // Each branch looks up its view again and compares ids; a click whose id matches none of
        // them is ignored.
        when (it.id) {
            findViewById<RelativeLayout>(R.id.updateName).id -> {
                // The current name is passed as the starting value; the edited text comes back
                // under "result" to the getDeviceName branch.
                val intent = Intent(this, InputEditActivity::class.java).putExtra(
                    "extra", InputExtra(
                        "设备名称", "请输入设备名称",
                        device.name))
                startActivityForResult(intent, getDeviceName)
            }

            findViewById<RelativeLayout>(R.id.updateSi).id -> {
                // The SI is an int on the entity, so it is sent as text and must be parsed back
                // when the result returns.
                val intent = Intent(this, InputEditActivity::class.java).putExtra(
                    "extra", InputExtra(
                        "设备SI", "请输入设备SI",
                        device.si.toString(),2))
                startActivityForResult(intent, getDeviceSi)
            }

            findViewById<RelativeLayout>(R.id.updateIcon).id -> {
                // The picker's result is read back as an IconItem parcelable holding two image
                // URLs.
                startActivityForResult(Intent(this, DeviceIconsActivity::class.java).putExtra(
                    "extra", "device"),
                    getDeviceIcon)
            }

            findViewById<RelativeLayout>(R.id.updateModel).id -> {
                startActivityForResult(Intent(this, SelectProductActivity::class.java), getProduct)
            }
            findViewById<RelativeLayout>(R.id.updateRoom).id -> {
                startActivityForResult(Intent(this@Device232SetActivity, SelectRoomActivity::class.java), getDeviceRoom)
            }


            findViewById<RelativeLayout>(R.id.updatePort).id -> {
                // Labels match stored ports: choosing "2" gives position 1, and 1 + 1 stores port
                // 2, so the text shown equals d485Config.port.
                val items: ArrayList<String> = arrayListOf("1", "2")
                MenuListDialog<String>(this@Device232SetActivity).setMenuItems(items,object : MenuListDialog.OnMenuItemClickedListener<String> {
                    override fun menuItemClicked(value: String, position: Int) {
                        findViewById<TextViewPlus>(R.id.portNo).setText(value)

                        d485Config.port = position+1
                        // The port is saved as soon as it is picked; unlike the other edits, no
                        // "device_change" timestamp is written.
                        updateDeviceConfig()

                    }

                }).show()
            }

            findViewById<Button>(R.id.deviceDelete).id -> {
                deleteDevice()
            }
        }
    }

    /**
     * Serialises the whole d485Config again, so any other fields decoded in showInitData go back
     * into configJson with the new port. It uses saveInTx, which inserts or updates, while the
     * other edits use updateInTx.
     */
    fun updateDeviceConfig(){
        val gson = this.gson
        device.configJson = (gson.toJson(d485Config))
        deviceEntityDao.saveInTx(device)
    }

    override fun showInitData() {

        // Falls back to 0 when no id was passed; every later handler uses the device loaded here.
        val id = intent.getLongExtra("extra", 0)
        device = deviceEntityDao.load(id)



        findViewById<TextViewPlus>(R.id.deviceName).setText(device.name)
        findViewById<TextViewPlus>(R.id.deviceRoom).setText(device.roomName)
        findViewById<TextViewPlus>(R.id.deviceSi).setText(device.si.toString())
        val gson = this.gson
        // Each field shown on screen comes from this parsed config, and later port changes edit
        // this same object.
        d485Config = gson.fromJson(device.configJson, D485Config::class.java)
        findViewById<com.elvarel.frame.ui.widget.TextViewPlus>(R.id.portNo).setText(d485Config.port.toString())

        Glide.with(this).load(device.imageIcon).apply(GlideUtils.loadDeviceOffOptions()).into(findViewById<ImageView>(R.id.deviceIcon))


        // unique() expects at most one product with this productId; if none is found, the model
        // text stays as the layout defines it.
        val q = productEntityDao.queryBuilder().where(ProductEntityDao.Properties.ProductId.eq(device.productId)).unique()
        if (q != null) {

            findViewById<TextViewPlus>(R.id.deviceModel).setText(q.productBrand + "·" + q.typeName)


        }
    }

    /**
     * Errors only hide the loading indicator and show no message.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Any result other than RESULT_OK, such as a cancel, leaves the device untouched; the
        // superclass call below still runs in every case.
        if (resultCode == RESULT_OK) {

            when (requestCode) {

                getDeviceName -> {

                    // A null intent or a missing "result" gives null, and then nothing changes.
                    val getString = data?.getStringExtra("result")

                    if (getString != null) {
                        findViewById<TextViewPlus>(R.id.deviceName).setText(getString)
                        device.name = getString
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                    }


                }


                getDeviceSi -> {

                    val getString = data?.getStringExtra("result")

                    if (getString != null) {
                        // The text is parsed before the view or entity changes, so a result too
                        // large for an int is refused before anything is updated.
                        val si = getString.toIntOrNull()

                        if (si == null) {
                            toast("请输入设备SI")
                        } else {
                            findViewById<TextViewPlus>(R.id.deviceSi).setText(getString)
                            device.setSi(si)
                            deviceEntityDao.updateInTx(device)
                            SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                        }
                    }


                }


                getDeviceIcon -> {

                    // Both URLs from the picked icon are stored, but only imageUrl is shown here,
                    // with the same Glide options as in showInitData.
                    val icon = data?.getParcelableExtra<IconItem>("result")
                    if(icon!=null){
                        Glide.with(this).load(icon.imageUrl).apply(GlideUtils.loadDeviceOffOptions()).into(findViewById<ImageView>(R.id.deviceIcon))

                        device.imageIcon = icon.imageUrl
                        device.imageIcon2 = icon.imageUrl2
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                    }

                }

                getDeviceRoom -> {
                    if (data != null) {
                        // A missing extra gives room id 0; when HomeDbUtils finds no room for the
                        // id, the device keeps its current room.
                        val roomId = data.getLongExtra("result", 0)

                        val select = HomeDbUtils.getRoomByRoomId(roomEntityDao, roomId)
                        if(select!=null){

                            findViewById<TextViewPlus>(R.id.deviceRoom).setText(select.name)
                            device.roomId = select.roomId
                            device.roomName = select.name
                            deviceEntityDao.updateInTx(device)
                            SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())

                        }
                    }

                }

                getProduct -> {
                    // The product's id becomes productId, which showInitData later uses to look up
                    // brand and type name, and productSt is copied into st.
                    val info = data?.getParcelableExtra<ProductInfo>("result")
                    if(info!=null){
                        findViewById<TextViewPlus>(R.id.deviceModel).setText(info.productBrand + "·" + info.typeName)
                        device.productId = info.id
                        device.typeId = info.typeId
                        device.st = info.productSt
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                    }

                }


                getVideoConfig,getSpeedConfig->{
                    //视频设备配置

                    val getString = data?.getStringExtra("result")

                    if (getString != null) {
                        device.otherConfig = getString
                        deviceEntityDao.updateInTx(device)
                        SPUtils.getInstance().setLong("device_change",System.currentTimeMillis())
                    }

                }

            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
