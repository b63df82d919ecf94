/*
 * Lets the user pick one device of the current home from the local database and returns its id to
 * the caller. setLayout loads the saved home and the DAO and binds the adapter. showInitData
 * queries by the int extra "extra", refills deviceData and sets the loading view state. Tapping a
 * row returns that row's id as "result" with RESULT_OK and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.ui.adapter.PanelDeviceAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import kotlinx.android.synthetic.main.activity_panel_device.*

class PanelDeviceActivity : BaseActivity() {

    private lateinit var homeInfo: HomeBean //当前家庭信息

    private lateinit var deviceGridAdapter: PanelDeviceAdapter //设备列表适配器

    // showInitData refills this list in place and never replaces it. Tap positions index into it,
    // so it must match the rows on screen.
    private var deviceData: ArrayList<DeviceEntity> = ArrayList() //设备列表集合

    private lateinit var deviceEntityDao: DeviceEntityDao //本地设备数据库管理

    /**
     * 初始化布局
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_device)
        setNavTitle("关联设备", true)
        // Requires home_info to have been saved earlier; if getJsonInfo returns null, the cast
        // throws.
        homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java) as HomeBean
        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        //绑定设备列表适配器
        deviceGridAdapter = PanelDeviceAdapter(this, deviceData)
        deviceList.adapter = deviceGridAdapter
    }

    override fun addViewListener() {

        deviceList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent()
                // The !! throws if the chosen row has no id; the query filters on DeviceId, not on
                // id.
                val data = deviceData[position]
                intent.putExtra("result", data.id!!);
                setResult(RESULT_OK, intent)
                finish()
            }

        }
    }

    /**
     * 初始化数据
     */
    override fun showInitData() {
        // A missing extra gives 0, which falls into the else branch and lists every device of the
        // home whatever its St.
        val type = intent.getIntExtra("extra", 0)
        deviceData.clear()
        val queryBuilder = deviceEntityDao.queryBuilder()
        // Every branch keeps the same home, non-null nonzero DeviceId and Flag 0 conditions and
        // differs only in the St range. Both bounds are exclusive: 1002 keeps St 10201 to 10298,
        // so 10200 and 10299 are left out.
        when (type) {
            1001 -> {
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.St.gt(10000),
                        DeviceEntityDao.Properties.St.lt(19999),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )
            }
            1002 -> {
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.St.gt(10200),
                        DeviceEntityDao.Properties.St.lt(10299),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )
            }
            // 1003 and 1004 select the same St range.
            1003, 1004 -> {
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.St.gt(10300),
                        DeviceEntityDao.Properties.St.lt(10399),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )
            }
            1005 -> {
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.St.gt(10400),
                        DeviceEntityDao.Properties.St.lt(10499),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )

            }
            2001 -> {
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.St.gt(20000),
                        DeviceEntityDao.Properties.St.lt(29999),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )
            }
            else -> {
                //其它
                queryBuilder.where(
                        DeviceEntityDao.Properties.HomeId.eq(homeInfo.homeId),
                        DeviceEntityDao.Properties.DeviceId.isNotNull(),
                        DeviceEntityDao.Properties.DeviceId.notEq(0),
                        DeviceEntityDao.Properties.Flag.eq(0)
                )
            }
        }

        val data = queryBuilder.list()
        // A null result leaves the list empty, since it was cleared above.
        if (data != null) {
            deviceData.addAll(data)
        }

        deviceGridAdapter.notifyDataSetChanged()

        // The loading view gets state 2 when the query found nothing and 3 otherwise.
        loadingView.setLoadingState(
            if (deviceData.isEmpty()) {
                2
            } else {
                3
            }
        )
    }
}
