/*
 * Shows a tabbed scene list, with a ViewPager filled by SceneTabPageAdapter and linked to a
 * TabLayout. A nav add button opens a different screen depending on the selected tab. The room
 * most recently emitted by SceneVModel's nowRoom LiveData is cached here and passed to the add
 * screens as the "extra" room id. Replies from the service arrive in serviceResponse, which shows
 * delivery results and updates isIntra.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.adapter.SceneTabPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.google.android.material.tabs.TabLayout

class SceneListActivity : BaseActivity() {
    /**
     * Null until the view model's LiveData emits. While it is null, the add screens open without
     * an "extra" room id.
     */
    private var nowRoom: RoomEntity? = null
    private lateinit var sceneVModel: SceneVModel

    // Opens the add screen that matches the selected tab
    private val listener = View.OnClickListener { view ->
        if (view.id == findViewById<ImageButton>(R.id.navIcon).id) {
            // Positions 0 to 2 follow the adapter's page order. Any other position does nothing.
            when (findViewById<TabLayout>(R.id.messageIndicator).selectedTabPosition) {
                0 -> startActivity(Intent(this, SceneAddActivity::class.java).apply {
                    nowRoom?.let {
                        putExtra("extra", it.roomId)
                    }
                })
                1 -> startActivity(Intent(this, SceneVideoAddActivity::class.java).apply {
                    nowRoom?.let {
                        putExtra("extra", it.roomId)
                    }
                })
                // The panel list takes no room, so no extra is attached.
                2 -> startActivity(Intent(this, PanelListActivity::class.java))
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_list)
        setNavTitle("场景列表", true)
        findViewById<ViewPager>(R.id.messagePager).adapter = SceneTabPageAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.messageIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
        setNavIcon(R.mipmap.ic_add_nav, listener)
        sceneVModel = ViewModelProvider(this).get(SceneVModel::class.java)
        // Keeps nowRoom current so the click listener always reads the latest room.
        sceneVModel.nowRoom.observe(this, Observer {
            nowRoom = it
        })
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "udp_scene_panel", "udp_scene_host" -> {
                // Only the exact string "true" counts as success. Anything else, including an
                // empty response, shows the failure text.
                toast(if (response == "true") "内网下发成功" else "内网下发失败")
            }
            "net_type" -> {
                // Any value other than "intranet" sets isIntra to false.
                isIntra = "intranet" == response
            }
        }
    }

    fun sendSceneControl(type: String, cmd: String) {
        sendToService(type, cmd)
    }
}
