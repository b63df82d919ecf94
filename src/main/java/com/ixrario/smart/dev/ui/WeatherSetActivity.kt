/*
 * Lets the user choose weather modules with two grids: the pick grid shows the chosen list
 * pickData, and the cell grid shows panelData, which holds every panel icon key not yet chosen.
 * Tapping a chosen item removes it. Tapping an available item adds it only while fewer than four
 * are chosen, and showPanelData then rebuilds panelData. The nav-right button saves pickData under
 * "wea_config" and finishes with RESULT_OK, but only once at least four are picked.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.WeatherUtils
import com.ixrario.smart.dev.ui.adapter.PanelGridAdapter
import com.ixrario.smart.dev.ui.adapter.PanelPickGridAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils

class WeatherSetActivity : BaseActivity() {
    private var panelData = ArrayList<String>()
    private var pickData = ArrayList<String>()
    private lateinit var panelGridAdapter: PanelGridAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_weather_set)
        setNavTitle("天气信息", true)
        setNavRight("确定", listener)

        // A stored list replaces the defaults entirely; the WeatherUtils defaults are used only
        // when nothing is found under "wea_config".
        val weaArray = SPUtils.getInstance().getJsonInfo("wea_config", ConfigData.configType) as ArrayList<String>?
        if (weaArray != null) {
            pickData.addAll(weaArray)
        } else {
            pickData.addAll(WeatherUtils.getWeatherDef())
        }

        val pickGrid = findViewById<GridView>(R.id.pickList)
        pickGrid.adapter = PanelPickGridAdapter(this, pickData)

        panelGridAdapter = PanelGridAdapter(this, panelData)
        val pannelGrid = findViewById<GridView>(R.id.cellList)
        pannelGrid.adapter = panelGridAdapter

        // Must run after panelGridAdapter is assigned above, since showPanelData notifies that
        // lateinit adapter and would fail if it ran first.
        showPanelData()
    }

    override fun addViewListener() {
        val pickGrid = findViewById<GridView>(R.id.pickList)
        pickGrid.setOnItemClickListener { _, _, position, _ ->
            if (position < 0 || pickData.size <= position) return@setOnItemClickListener
            pickData.removeAt(position)
            val pickGrid1 = findViewById<GridView>(R.id.pickList)
            // The pick grid gets a new adapter on every change rather than a notify call on the
            // old one.
            pickGrid1.adapter = PanelPickGridAdapter(this, pickData)
            showPanelData()
        }

        val pannelGrid = findViewById<GridView>(R.id.cellList)
        pannelGrid.setOnItemClickListener { _, _, position, _ ->
            if (pickData.size < 4) {
                pickData.add(panelData[position])
                val pickGrid = findViewById<GridView>(R.id.pickList)
                pickGrid.adapter = PanelPickGridAdapter(this, pickData)
                showPanelData()
            }
        }
    }

    private val listener = View.OnClickListener {
        when (it.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                if (pickData.size < 4) {
                    toast("请选择4个模块")
                    return@OnClickListener
                }
                SPUtils.getInstance().setJsonInfo("wea_config", pickData)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun showPanelData() {
        // Cleared and refilled in place so the list handed to PanelGridAdapter stays the one being
        // notified. Example: with keys A, B, C, D, E and B and D picked, panelData becomes A, C, E
        // in key order.
        panelData.clear()
        WeatherUtils.getPanelIcons().keys.forEach { icon ->
            if (!pickData.contains(icon)) panelData.add(icon)
        }
        panelGridAdapter.notifyDataSetChanged()
    }
}
