/*
 * Lets the user pick a scene and hands it back to the calling screen. Scenes for the stored home
 * are fetched on every onResume and copied into sceneData, which the adapter holds. A tap on a
 * grid cell returns that SceneItem as the result extra with RESULT_OK and closes the screen. The
 * nav icon opens scene creation, and the reload on return brings any new scene into the list.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageButton

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneReq
import com.ixrario.smart.dev.api.response.SceneItem
import com.ixrario.smart.dev.ui.adapter.AutoSceneGridAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.LoadingView

class AutoSceneActivity : BaseActivity() {

    private var sceneData = ArrayList<SceneItem>()
    private lateinit var sceneGridAdapter: AutoSceneGridAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_grid_view)
        setNavTitle("选择场景", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        sceneGridAdapter = AutoSceneGridAdapter(this, sceneData)
        findViewById<GridView>(R.id.gridView).adapter = sceneGridAdapter
    }

    override fun addViewListener() {
        val gridView = findViewById<GridView>(R.id.gridView)
        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val data = Intent()
                // Passing the SceneItem itself through the Intent requires it to be Parcelable or
                // Serializable.
                data.putExtra("result", sceneData[position])
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    private var listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                findViewById<ImageButton>(R.id.navIcon).id -> {
                    // Unlike the automation list, no role check guards adding a scene here.
                    startActivity(Intent(this@AutoSceneActivity, SceneAddActivity::class.java))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getSceneList()
    }

    private fun getSceneList() {
        val homeInfo: HomeBean? =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        homeInfo?.run {
            enqueueCall(
                RetrofitUtils.sceneApi.sceneList(
                    SPUtils.getInstance().getString("user_token")!!,
                    SceneReq(homeId, 0L, "")
                ), "list"
            )
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // The list is cleared and refilled in place because the adapter keeps this same
                // ArrayList. State 2 marks an empty result and 3 a filled one.
                sceneData.clear()
                val type = object : TypeToken<ArrayList<SceneItem>>() {}.type
                val scenes: ArrayList<SceneItem>? = gson.fromJson(data, type)
                scenes?.let { sceneData.addAll(it) }
                sceneGridAdapter.notifyDataSetChanged()
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (sceneData.isEmpty()) 2 else 3)
            }
        }
    }

}
