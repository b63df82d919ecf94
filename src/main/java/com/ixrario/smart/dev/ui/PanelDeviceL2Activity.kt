/*
 * Lets the user pick a device from the local database for the current home, along with a
 * brightness and a speed, and returns the choice to the caller as PanelDeviceJson text. setLayout
 * must run first because it sets up homeInfo, the DAO and the adapter that showInitData uses.
 * showInitData restores light and speed from the "config" extra, loads the device rows and
 * requests the parameter list for the first device's product. onApiResponseSuccess turns that
 * response into the speed options. Tapping a row packs the device fields and the current light and
 * speed into the result and finishes.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.model.PanelDeviceJson
import com.ixrario.smart.dev.ui.adapter.PanelDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.ValueSetDialog
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class PanelDeviceL2Activity : BaseActivity() {

    /**
     * The adapter holds this same list instance, so clearing and refilling it in place followed by
     * notifyDataSetChanged refreshes the rows without building a new adapter.
     */
    private var deviceData = ArrayList<DeviceEntity>()
    private lateinit var homeInfo: HomeBean
    private lateinit var deviceEntityDao: DeviceEntityDao
    private lateinit var deviceGridAdapter: PanelDeviceAdapter
    var light: Int = 100
    /**
     * Holds the fv of the chosen enum item; stays 0 unless config or the speed menu sets it.
     */
    var speed:Int = 0
    /**
     * Filled only by the "params" response, so the speed menu has no items before that response
     * arrives.
     */
    var lampSpeed = ArrayList<ParamEnumItem>()


    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_device_l2)
        setNavTitle("关联设备", true)

        // The !! throws if no home_info is stored; every device query in showInitData filters on
        // homeInfo.homeId.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!

        val daoSession = DbManager.getDaoSession(this@PanelDeviceL2Activity)
        deviceEntityDao = daoSession.deviceEntityDao
        deviceGridAdapter = PanelDeviceAdapter(this@PanelDeviceL2Activity, deviceData)
        findViewById<ListView>(R.id.deviceList).adapter = deviceGridAdapter

        findViewById<TextViewPlus>(R.id.lightValue).text = "100"
    }

    override fun addViewListener() {

        findViewById<LinearLayout>(R.id.lightSet).setOnClickListener {
            // The dialog opens at the current light value, so reopening it shows the last value
            // chosen.
            ValueSetDialog(this@PanelDeviceL2Activity, ValueSetDialog.ValueParam("亮度",1,100, light,1) ,object :ValueSetListener{
                override fun onValueSet(value: Int) {
                    light = value
                    findViewById<TextViewPlus>(R.id.lightValue).text = value.toString()
                }
            }).show()
        }

        findViewById<RelativeLayout>(R.id.updateSpeed).setOnClickListener {
            MenuListDialog<ParamEnumItem>(this@PanelDeviceL2Activity)
                .setMenuItems(lampSpeed,object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                    override fun menuItemClicked(value: ParamEnumItem, position: Int) {
                        speed = value.fv
                        findViewById<TextViewPlus>(R.id.lightSpeed).text = value.value
                    }
                })
                .show()
        }

        findViewById<ListView>(R.id.deviceList).setOnItemClickListener { parent, view, position, id ->

            val entity = deviceData[position]
            // The query's DeviceId isNotNull clause means this !! does not meet null for listed
            // rows, but toLong still throws on a non-numeric id.
            val longValue = entity.deviceId!!.toLong()
            // Light sits at index 1 and speed at index 3, the same indices showInitData reads back
            // from config. For example, light 60 and speed 2 give [2, 60, 3, 2].
            val cmd: IntArray = intArrayOf(2, light, 3, speed)

            val json = PanelDeviceJson(longValue,
                entity.st,
                entity.si,
                entity.brand,
                entity.addr,
                entity.channel,
                entity.name,
                cmd)

            val intent = Intent()
            intent.putExtra("result", gson.toJson(json))
            setResult(RESULT_OK, intent)
            finish()
        }

    }


    override fun showInitData() {
        val showType = intent.getIntExtra("extra",0)

        val config = intent.getStringExtra("config")
        if (!TextUtils.isEmpty(config)) {
            val json = gson.fromJson(config, PanelDeviceJson::class.java)
            // With fewer than four entries, the defaults stay in place (light 100, speed 0).
            if (json.cmd.size >= 4) {
                light = json.cmd[1]
                findViewById<TextViewPlus>(R.id.lightValue).text = light.toString()
                // Only the value is restored here; the speed label is set once the enum options
                // arrive and one has a matching fv.
                speed = json.cmd[3]
            }
        }
        LogUtils.error(mTAG,config)

       //读取数据库设备列表
        deviceData.clear()
        var queryBuilder = deviceEntityDao.queryBuilder()
        // With no "extra", showType defaults to 0, so only exactly 1002 selects the St range
        // filter.
        if (showType != 1002){ //所有设备
            queryBuilder.where(DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                DeviceEntityDao.Properties.Flag.eq(0))
        }else{ //设备类型 St 在 10200~10299 之间
            // gt and lt are exclusive, so St 10200 and 10299 are left out and 10201 through 10298
            // pass.
            queryBuilder.where(DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                DeviceEntityDao.Properties.St.gt(10200),
                DeviceEntityDao.Properties.St.lt(10299),
                DeviceEntityDao.Properties.Flag.eq(0))
        }
        // Repeated where calls are combined with AND, so this adds to either branch above.
        queryBuilder.where(DeviceEntityDao.Properties.DeviceId.isNotNull())
        val list = queryBuilder.list()

       if (list!=null){
           deviceData.addAll(list)
           if (list.size>0){
               SPUtils.getInstance()?.getString("user_token")?.let {
                   // Only the first row's productId is used, and its !! throws if it is null; no
                   // request is sent when there is no token.
                   enqueueCall(RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(list[0].productId!!.toLong(),"task")), "params")
               }

           }
       }
        deviceGridAdapter.notifyDataSetChanged()

        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (deviceData.isEmpty()) 2 else 3)
    }



    override fun onApiResponseSuccess(apiTag: String?, data: JsonElement?, code: Int, message: String?) {

        when(apiTag){
            "params"->{
                // TypeToken keeps the generic list type that erasure would otherwise drop, so Gson
                // can build ProCategoryParam items.
                val listType = object : TypeToken<List<ProCategoryParam?>?>() {}.type
                val categoryParams: List<ProCategoryParam>? = gson.fromJson<List<ProCategoryParam>>(data, listType)
                categoryParams?.forEach {
                    // Only enum parameters whose name contains "速度" (speed) add options.
                    if (it.type=="enum" && it.name.contains("速度")){
                        it.enums?.let {
                            lampSpeed.addAll(it)

                            it.forEach {
                                // Matches the speed restored from config so its label appears
                                // without a menu pick.
                                if (speed == it.fv){
                                    findViewById<TextViewPlus>(R.id.lightSpeed).text = it.value
                                }
                            }

                        }
                    }
                }

            }
        }
    }
}
