/*
 * Lets the user pick a brand model and returns it to the caller. On start it sends the ST extra,
 * divided by 100, as a brand search. The reply tagged brand replaces the shown list and sets the
 * loading state.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.SearchBrand
import com.ixrario.smart.dev.api.response.BrandModel
import com.ixrario.smart.dev.api.response.GtBrandNode
import com.ixrario.smart.dev.ui.adapter.GtBrandAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import kotlinx.android.synthetic.main.activity_select_model.*
import java.lang.reflect.Type

class SelectModelActivity : BaseActivity() {
    private var brandData = ArrayList<GtBrandNode>()
    private lateinit var gtBrandAdapter: GtBrandAdapter
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_select_model)
        setNavTitle("选择品牌型号", true)
        gtBrandAdapter = GtBrandAdapter(this, brandData)
        gtBrandList.adapter = gtBrandAdapter
    }

    override fun showInitData() {
        // Integer division, so an ST of 1203 searches with 12, and a missing extra gives 0.
        val st = intent.getIntExtra("ST", 0) / 100
        val call = RetrofitUtils.httpService.getBrandList(SearchBrand(st))
        // The reply arrives in onApiResponseSuccess under this tag.
        enqueueCall(call, "brand")
    }

    override fun addViewListener() {
        gtBrandAdapter.onItemListener = object : ListItemListener<BrandModel> {
            override fun onItemMenuClick(tag: String, position: Int, value: BrandModel) {
                val intent = Intent()
                // The chosen model goes back to the caller under the RES key.
                intent.putExtra("RES", value)
                setResult(RESULT_OK, intent)
                finish()
            }

        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        // Replies with any other tag are ignored.
        when (tag) {
            "brand" -> {
                // Cleared first so that each reply replaces the list instead of adding to it.
                brandData.clear()
                val lt: Type = object : TypeToken<ArrayList<GtBrandNode>>() {}.type
                val result = gson.fromJson<ArrayList<GtBrandNode>>(data, lt)
                result?.let { brandData.addAll(it) }
                gtBrandAdapter.notifyDataSetChanged()
                // A null or empty result leaves the list empty and sets state 2; any entries give
                // state 3.
                loadingView.setLoadingState(
                    if (result.isNullOrEmpty()) {
                        2
                    } else {
                        3
                    }
                )

            }


        }

    }
}
