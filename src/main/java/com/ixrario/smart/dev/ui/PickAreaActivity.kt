/*
 * Shows a three-level area picker built from a tree that dataApi returns under the tag "areas".
 * The response fills the province list, a tap on a province copies its children into the city
 * list, and a tap on a city copies that city's children into the area list. Each adapter holds the
 * same ArrayList the activity mutates, so the lists are cleared and refilled in place and then
 * followed by notifyDataSetChanged.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.AreaNode
import com.ixrario.smart.dev.ui.adapter.AreaNodeAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_pick_area.*

class PickAreaActivity : BaseActivity() {
    // The adapters keep these exact list instances, so the lists must be refilled in place rather
    // than replaced with new lists.
    private var provinceData: ArrayList<AreaNode> = ArrayList()
    private var cityData: ArrayList<AreaNode> = ArrayList()
    private var areaData: ArrayList<AreaNode> = ArrayList()

    private lateinit var provinceNodeAdapter: AreaNodeAdapter
    private lateinit var cityNodeAdapter: AreaNodeAdapter
    private lateinit var areaNodeAdapter: AreaNodeAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pick_area)
        setNavTitle("行政区域", true)

        provinceNodeAdapter = AreaNodeAdapter(this, provinceData)
        provinces.adapter = provinceNodeAdapter
        cityNodeAdapter = AreaNodeAdapter(this, cityData)
        cities.adapter = cityNodeAdapter
        areaNodeAdapter = AreaNodeAdapter(this, areaData)
        areas.adapter = areaNodeAdapter
    }

    override fun showInitData() {
        val call = RetrofitUtils.dataApi.getAreaList()
        enqueueCall(call, "areas")
    }

    override fun addViewListener() {

        provinces.setOnItemClickListener { _, _, position, _ ->
            areas.visibility = View.GONE
            cities.visibility = View.VISIBLE
            cityData.clear()
            // The position indexes provinceData directly, which works because the adapter shows
            // that same list in the same order.
            cityData.addAll(provinceData[position].children)
            cityNodeAdapter.notifyDataSetChanged()
        }

        cities.setOnItemClickListener { _, _, position, _ ->
            areas.visibility = View.VISIBLE
            areaData.clear()
            areaData.addAll(cityData[position].children)
            areaNodeAdapter.notifyDataSetChanged()
        }

    }


    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "areas" -> {
                provinceData.clear()
                // A TypeToken keeps the generic element type, so Gson builds AreaNode objects and
                // not plain maps.
                val type = object : TypeToken<ArrayList<AreaNode>>() {}.type
                val list: ArrayList<AreaNode>? = gson.fromJson<ArrayList<AreaNode>>(data, type)
                // A null list, such as from a JSON null, leaves the province list empty but still
                // refreshes it.
                if (list != null) {
                    provinceData.addAll(list)
                }
                provinceNodeAdapter.notifyDataSetChanged()
            }
        }
    }
}
