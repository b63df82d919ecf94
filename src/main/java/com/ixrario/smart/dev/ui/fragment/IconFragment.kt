/*
 * Shows a grid of icons for one category, chosen by the "node" argument that newInstance puts in
 * the fragment's arguments. When the view is created, the GridView is bound to an adapter backed
 * by iconData, and a tap passes the picked IconItem to the hosting DeviceIconsActivity. loadCache
 * fills iconData from the icon list cached in SPUtils and requests the list over the network only
 * when nothing matched. A successful response re-caches the full list and filters it the same way,
 * while an error empties the grid.
 */
package com.ixrario.smart.dev.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.ui.DeviceIconsActivity
import com.ixrario.smart.dev.ui.adapter.IconGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class IconFragment : BaseFragment() {

    private lateinit var iconGridAdapter: IconGridAdapter
    private var node = 0
    /**
     * The adapter holds this same list object, so it is changed in place with add and clear and
     * never reassigned; otherwise the grid would not see the changes.
     */
    private var iconData = ArrayList<IconItem>()
    /**
     * Suffix of the SPUtils key under which the full icon list is cached, giving "icon_device".
     */
    private var type = "device"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_icon, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment has no arguments; newInstance always supplies them.
        node = arguments?.getInt("node", 0)!!
        // The adapter must exist before loadCache runs, because loadCache calls
        // notifyDataSetChanged on it.
        iconGridAdapter = IconGridAdapter(requireContext(), iconData)
        requireView().findViewById<GridView>(R.id.iconList).adapter = iconGridAdapter
        // position indexes iconData directly because it is the adapter's own list; the cast throws
        // if the host is any other activity.
        requireView().findViewById<GridView>(R.id.iconList).setOnItemClickListener{ parent, view, position, id ->
            (activity as DeviceIconsActivity).returnIcon(iconData.get(position))
        }

        loadCache()
    }

    private fun loadCache(){
        val listString = object :TypeToken<ArrayList<IconItem>>(){}.type
        val cacheData = SPUtils.getInstance()?.getJsonInfo<ArrayList<IconItem>>("icon_"+type, listString)
        if(cacheData!=null){
            // Categories are stored as "01", "02", ... for node 0, 1, ...
            for (item in cacheData!!){
                // For example, node 1 keeps only items whose category is "02".
                if(item.category == "0"+(node+1)){
                    iconData.add(item)
                }
            }
        }
        iconGridAdapter.notifyDataSetChanged()

        // A cache that exists but holds no item for this node also leads to a network request.
        if(iconData.isEmpty()) {
            enqueueCall(RetrofitUtils.dataApi.iconList("device"), "list")
        }

    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "list" -> {
                // Clearing first stops items already added from the cache from appearing twice.
                iconData.clear()
                val type = object : TypeToken<ArrayList<IconItem>>() {}.type
                val iconlist = gson.fromJson<ArrayList<IconItem>>(data, type)
                if(iconlist!=null){
                    // The unfiltered list is stored so that fragments for other nodes can later
                    // fill their grids from the cache.
                    SPUtils.getInstance()?.setJsonInfo("icon_"+this.type, iconlist)
                    for (item in iconlist!!){
                        if(item.category == "0"+(node+1)){
                            iconData.add(item)
                        }
                    }
                }
                iconGridAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        when(tag){
            "list" -> {
                toast(msg)

                // On failure the grid is emptied after the message is shown.
                iconData.clear()
                iconGridAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Creates a fragment showing the icons of the category at the given index.
         */
        @JvmStatic
        fun newInstance(node: Int) =
                IconFragment().apply {
                    arguments = Bundle().apply {
                        putInt("node", node)
                    }
                }
    }
}
