/*
 * Lists the home's linkage automations in a grid and opens screens to edit or add them. The list
 * is fetched on every onResume using the stored home_info and user_token. The tagged response
 * callbacks refill autoData, which the adapter shares by reference, and then set the loading view.
 * Both the item menu and the nav icon call checkUserRole before opening another screen.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ImageButton

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.AutoItem
import com.ixrario.smart.dev.ui.adapter.AutoGridAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class AutoListActivity : BaseActivity() {

    private lateinit var autoGridAdapter: AutoGridAdapter
    private val autoData = ArrayList<AutoItem>()

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_grid_view)
        setNavTitle("联动列表", true)
        // listener is a property initializer, so it already exists when setLayout runs.
        setNavIcon(R.mipmap.ic_add_nav, listener)
        autoGridAdapter = AutoGridAdapter(this, autoData)
        findViewById<GridView>(R.id.gridView).adapter = autoGridAdapter
    }

    override fun addViewListener() {
        autoGridAdapter.listItemListener = (object : ListItemListener<AutoItem> {
            override fun onItemMenuClick(tag: String, position: Int, value: AutoItem) {
                when (tag) {
                    "menu" -> {
                        // Only the automation id is passed to the next screen, under the key
                        // extra.
                        if (checkUserRole()) {
                            startActivity(
                                Intent(this@AutoListActivity, AutoSetActivity::class.java)
                                    .putExtra("extra", value.id)
                            )
                        }
                    }
                }
            }
        })
    }

    private var listener = View.OnClickListener {
        when (it.id) {
            // The nav icon's id is looked up at click time and compared with the clicked view's
            // id.
            findViewById<ImageButton>(R.id.navIcon).id -> {
                if (checkUserRole()) {
                    startActivity(Intent(this, AutoAddActivity::class.java))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume makes changes made in the add or set screens show up on return.
        getSceneList()
    }

    private fun getSceneList() {
        // Without a stored home, no request is sent and the grid keeps its current rows. A missing
        // user_token makes the !! throw.
        val homeInfo: HomeBean? =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        homeInfo?.run {
            enqueueCall(
                RetrofitUtils.sceneApi.autoList(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneReq(homeId, 0L, "")
                ), "list"
            )
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Clearing before adding makes each response replace the list rather than add to
                // it. A null parse result leaves the list empty, which gives loading state 2;
                // otherwise the state is 3.
                autoData.clear()
                val type = object : TypeToken<ArrayList<AutoItem>>() {}.type
                val scenes: ArrayList<AutoItem>? = gson.fromJson(data, type)
                scenes?.let { autoData.addAll(it) }
                autoGridAdapter.notifyDataSetChanged()
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (autoData.isEmpty()) 2 else 3)
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // On failure the old rows are dropped too, so the grid never shows a stale list
                // alongside loading state 4.
                autoData.clear()
                autoGridAdapter.notifyDataSetChanged()
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
            }
        }
    }
}
