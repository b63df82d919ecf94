/*
 * Lets the user choose scenes, panels and other devices to link, and returns the whole selection
 * as a map. Devices passed in under "extra" seed sceneMap. Their ids are also sorted by type into
 * three id sets, which go to the tab pages. The pages report changes through SceneVModel's
 * addScene and removeScene, and the observers here keep sceneMap in step. Tapping the right-hand
 * nav button returns sceneMap under "result".
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.SceneCheckPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.vmodel.SceneVModel
import com.google.android.material.tabs.TabLayout

class SelectSceneActivity: BaseActivity() {
    private lateinit var sceneVModel: SceneVModel
    /**
     * Keys take the form "deviceId-productId-typeId", for example "5-2-9", so one device id can
     * appear under several product/type pairs.
     */
    private val sceneMap = HashMap<String, SceneDevice>()
    private val ps = HashSet<Long>()
    private val ys = HashSet<Long>()
    private val hs = HashSet<Long>()
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_scene_list)
        setNavTitle("关联场景", true)
        setNavRight("确定",listener)
        sceneVModel = ViewModelProvider(this).get(SceneVModel::class.java)
        intent.getParcelableArrayListExtra<SceneDevice>("extra")?.forEach {
            sceneMap["${it.deviceId}-${it.productId}-${it.typeId}"] = it
            // "scene" ids go to ys and "panel" ids go to ps; any other type goes to hs.
            when(it.type){
                "scene"->ys.add(it.deviceId)
                "panel"->ps.add(it.deviceId)
                else->hs.add(it.deviceId)
            }
        }
        findViewById<ViewPager>(R.id.messagePager).adapter = SceneCheckPageAdapter(supportFragmentManager,hs,ys,ps)
        findViewById<TabLayout>(R.id.messageIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
        // Both observers build the key the same way as the seeding loop, so an add overwrites an
        // equal entry and a remove deletes it.
        sceneVModel.addScene.observe(this){
            sceneMap["${it.deviceId}-${it.productId}-${it.typeId}"] = it
        }
        sceneVModel.removeScene.observe(this){
            sceneMap.remove("${it.deviceId}-${it.productId}-${it.typeId}")
        }
    }

    /**
     * A property initializer, so it is already set when setLayout passes it to setNavRight.
     */
    private val listener = View.OnClickListener { it ->
        when (it.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                val intent = Intent()
                // The HashMap is put as a Serializable extra, and it holds the selection after
                // every add and remove the user made.
                intent.putExtra("result", sceneMap)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
