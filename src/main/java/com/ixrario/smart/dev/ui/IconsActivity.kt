/*
 * Shows a grid of icons of the type passed in the extra intent field and returns the chosen one to
 * the caller. The list comes from the data API and, on success, is cached in preferences per type.
 * If the request fails, the cached list for that type fills the grid instead. The adapter holds
 * the same iconData list, so each response clears and refills it and then notifies.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.GridView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.ui.adapter.IconGridAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class IconsActivity : BaseActivity() {

    private lateinit var iconGridAdapter: IconGridAdapter
    /**
     * Shared with the adapter; it must be changed in place, never reassigned, or the grid would
     * keep showing the old list.
     */
    private var iconData: ArrayList<IconItem> = ArrayList()
    private lateinit var type: String
    /**
     * Read from the flag extra; when true, every pick returns the whole IconItem.
     */
    private var flag = false

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_icons)
        setNavTitle("选择图标", true)

        iconGridAdapter = IconGridAdapter(this, iconData)
        findViewById<GridView>(R.id.iconList).adapter = iconGridAdapter
    }

    override fun addViewListener() {
        findViewById<GridView>(R.id.iconList).setOnItemClickListener { parent, view, position, id ->
            val intent = Intent()
            // With flag false, any non-device item returns just its imageUrl string; a device
            // item, or any item when flag is true, returns the IconItem itself under the same
            // result key.
            if (iconData[position].type != "device" && !flag) {
                intent.putExtra("result", iconData[position].imageUrl)
            } else {
                intent.putExtra("result", iconData[position])
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun showInitData() {
        // The type string is required here and also forms the cache key.
        type = intent.getStringExtra("extra")!!
        flag = intent.getBooleanExtra("flag", false)

        val call = RetrofitUtils.dataApi.iconList(type)
        enqueueCall(call, "list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Cleared first, so a null parse result leaves an empty grid instead of stale
                // entries.
                iconData.clear()

                val types = object : TypeToken<ArrayList<IconItem>>() {}.type
                val items = gson.fromJson(data, types) as ArrayList<IconItem>?
                if (items != null) {
                    iconData.addAll(items)
                    // The cache key is icon_ plus the type, for example icon_device, matching the
                    // fallback read on error.
                    SPUtils.getInstance().setJsonInfo("icon_$type", items)
                }

                iconGridAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                iconData.clear()

                val types = object : TypeToken<ArrayList<IconItem>>() {}.type
                // Falls back to the last cached list for this type; with no cache the grid stays
                // empty.
                val items = SPUtils.getInstance().getJsonInfo("icon_$type", types) as ArrayList<IconItem>?
                if (items != null) {
                    iconData.addAll(items)
                }

                iconGridAdapter.notifyDataSetChanged()
            }
        }
    }
}
