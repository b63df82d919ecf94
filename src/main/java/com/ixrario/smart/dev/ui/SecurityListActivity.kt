/*
 * Lists the security modules of the home stored under "home_info" in a three-column grid and
 * routes each item's menu actions. The list is fetched on every onResume, so it refreshes after
 * returning from the add, control or config screens. The item menu tags "control" and "config"
 * open SecurityInfoActivity or SecuritySetActivity with the item under "extra", and "delete" asks
 * for confirmation before sending the delete request. Replies are dispatched by the tag given to
 * enqueueCall: "list" rebuilds the grid, and "delete" toasts the message and fetches the list
 * again.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.ui.adapter.SecurityListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlideRecyclerView

class SecurityListActivity : BaseActivity() {


    /**
     * Only the add icon in the navigation bar is handled; it opens SecurityAddActivity.
     */
    private val listener = View.OnClickListener { v ->
        when (v.id) {
            R.id.navIcon -> {
                startActivity(Intent(this, SecurityAddActivity::class.java))
            }
        }
    }
    /**
     * The adapter keeps this same list, so replies clear and refill it in place instead of
     * replacing it.
     */
    private val gatewayData = ArrayList<SecurityItem>()
    private lateinit var gatewayAdapter: SecurityListAdapter

    override fun setLayout(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("安防模块", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        gatewayAdapter = SecurityListAdapter(this, gatewayData)

        findViewById<SlideRecyclerView>(R.id.slideRecycler).adapter = gatewayAdapter
        findViewById<SlideRecyclerView>(R.id.slideRecycler).layoutManager = GridLayoutManager(this, 3)
    }

    override fun addViewListener() {
        // The tag string picks the action; tags other than the three below are ignored.
        gatewayAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<SecurityItem> {

            override fun onItemMenuClick(tag: String, position: Int, panel: SecurityItem) {

                when (tag) {
                    "control" -> {// 此处进入控制页面
                        startActivity(Intent(this@SecurityListActivity, SecurityInfoActivity::class.java)
                                .putExtra("extra", panel as Parcelable))
                    }
                    "config" -> {// 此处进入配置页面
                        startActivity(Intent(this@SecurityListActivity, SecuritySetActivity::class.java)
                                .putExtra("extra", panel as Parcelable))
                    }
                    "delete" -> {

                        ConfirmDialog(this@SecurityListActivity, "是否删除${panel.modelName}？", object : DialogConfirmListener {

                            override fun onDialogConfirm(result: Boolean, value: Any?) {

                                // Only a true result sends the delete; panel.id must be non-null
                                // or the call throws.
                                if (result) {

                                    val call = RetrofitUtils.homeApi.deleteSecurity(SPUtils.getInstance().getString("user_token")!!, panel.id!!)
                                    enqueueCall(call, "delete")
                                }
                            }
                        }).show()

                    }
                }
            }

        })
    }


    override fun onResume() {
        super.onResume()
        getSceneList()
    }


    private fun getSceneList() {
        // Without a stored home there is no home id to query, so the list and the loading view are
        // left as they are.
        val homeBean = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeBean != null) {
            val call = RetrofitUtils.homeApi.getSecurityList(SPUtils.getInstance().getString("user_token")!!, homeBean.homeId)
            enqueueCall(call, "list")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        val apiTag = tag ?: return
        when (apiTag) {
            "list" -> {
                // Clearing first means a null reply leaves an empty grid rather than the old
                // items.
                gatewayData.clear()
                val listType = object : TypeToken<ArrayList<SecurityItem>>() {}.type
                val temp = gson.fromJson<ArrayList<SecurityItem>>(data, listType)
                if (temp != null) {
                    gatewayData.addAll(temp)
                }
                gatewayAdapter.notifyDataSetChanged()
                // Chooses state 2 when the list is empty and 3 when it has items.
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (gatewayData.isEmpty()) 2 else 3)
            }
            "delete" -> {
                toast(msg)
                // Reloads from the server rather than removing the item locally, so the grid
                // matches the server's list.
                getSceneList()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
    }
}
