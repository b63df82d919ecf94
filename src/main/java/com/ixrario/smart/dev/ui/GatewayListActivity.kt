/*
 * Shows the current home's gateways in a sliding list, requested from the server on each resume
 * when home info is stored. Tapping a row opens the configuration screen with that item, and the
 * row's delete menu asks for confirmation before sending a clear request. Both requests report
 * back through onApiResponseSuccess, routed by the tag given to enqueueCall ("list" or "delete").
 * After a successful delete, the stored devices of that gateway and home are removed and the list
 * is fetched again.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.GatewayItem
import com.ixrario.smart.dev.ui.adapter.GatewayListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlideRecyclerView

class GatewayListActivity:BaseActivity() {
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val gatewayData=ArrayList<GatewayItem>()
    private lateinit var gatewayAdapter:GatewayListAdapter
    /**
     * Set when a delete is confirmed and read by deleteDevices after the server succeeds, so it
     * holds only the most recently confirmed gateway.
     */
    var gateId:Long=0
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("子网关",true)
        setNavIcon(R.mipmap.ic_add_nav,listener)
        gatewayAdapter=GatewayListAdapter(this,gatewayData)
        findViewById<SlideRecyclerView>(R.id.slideRecycler).apply {
            adapter=gatewayAdapter
            layoutManager= LinearLayoutManager(this@GatewayListActivity, LinearLayoutManager.VERTICAL,false)
        }
    }

    /**
     * The clicked view's id is compared with the nav icon's id, and the add screen opens only when
     * checkUserRole returns true.
     */
    private val listener= object :View.OnClickListener{
        override fun onClick(v: View) {
            when(v.id){
                 findViewById<ImageButton>(R.id.navIcon).id->{
                     if (checkUserRole()) {
                         startActivity(
                             Intent(
                                 this@GatewayListActivity,
                                 GatewayAddActivity::class.java
                             )
                         )
                     }
                }
            }
        }
    }

    override fun addViewListener() {
        gatewayAdapter.recyclerViewItemListener = (object :RecyclerViewItemListener<GatewayItem>{
            override fun onItemClick(position: Int, value: GatewayItem) {
                startActivity(Intent(this@GatewayListActivity,GatewayConfigActivity::class.java).putExtra("extra",value as Parcelable))
            }

            override fun onItemMenuClick(
                tag: String,
                position: Int,
                panel: GatewayItem
            ) {
                when(tag){
                    "delete"->{
                        ConfirmDialog(
                            this@GatewayListActivity,
                            "是否删除${panel.gatewayName}？",
                            object : DialogConfirmListener{
                                override fun onDialogConfirm(result: Boolean, value: Any?) {
                                    if(result){
                                        // Throws if the item has no id, before any request is
                                        // sent.
                                        gateId=panel.id!!
                                        val call=RetrofitUtils.homeApi.clearGatewayData(
                                            SPUtils.getInstance().getString("user_token")!!,
                                            panel
                                        )
                                        // The tag here is "delete", which routes the server's
                                        // success to the delete branch below.
                                        enqueueCall(call,tag)
                                    }
                                }
                            }
                        ).show()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        getSceneList()
    }

    /**
     * Without stored home info nothing is requested, so the list and loading view stay as they
     * were.
     */
    private fun getSceneList(){
        val home=SPUtils.getInstance().getJsonInfo<HomeBean>("home_info",HomeBean::class.java)
        home?.let {
            val call=RetrofitUtils.homeApi.getGatewayList(
                SPUtils.getInstance().getString("user_token")!!,
                it.homeId
            )
            enqueueCall(call,"list")
        }
    }

    /**
     * Errors are ignored, so a failed delete removes no local devices and the list is not
     * refreshed.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
    }

    override fun onApiResponseSuccess(
        tag: String?,
        data: JsonElement?,//返回的值
        code: Int,
        msg: String? //联网成功提示的信息
    ) {
        when(tag){
            "list"->{
                gatewayData.clear()
                // A null parse result becomes an empty list, which then selects loading state 2.
                gatewayData.addAll(gson.fromJson<ArrayList<GatewayItem>>(data,object :TypeToken<ArrayList<GatewayItem>>(){}.type)?:ArrayList<GatewayItem>())
                gatewayAdapter.notifyDataSetChanged()
                // 2: empty list, 3: loading finished
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(if(gatewayData.isEmpty()){2}else{3})
            }
            "delete"->{
                toast(msg)
                // Local devices are removed before the list reload, using the gateId saved when
                // the delete was confirmed.
                deleteDevices()
                getSceneList()
            }
        }
    }

    private fun deleteDevices(){
        // Throws if home info is missing, although this point is reached only after a delete
        // response.
        val homeBean=SPUtils.getInstance().getJsonInfo<HomeBean>("home_info",HomeBean::class.java)!!
        val entityDao=DbManager.getDaoSession(this).deviceEntityDao
        val deleteBuilder= entityDao.queryBuilder()
        // With one value, in(gateId) matches like equality, so only rows with both this gateway
        // and this home are selected.
        deleteBuilder.where(DeviceEntityDao.Properties.GatewayId.`in`(gateId),DeviceEntityDao.Properties.HomeId.eq(homeBean.homeId))
        // Rows are deleted directly in the database, while entities already held in the DAO
        // session are not detached.
        deleteBuilder.buildDelete().executeDeleteWithoutDetachingEntities()
    }
}
