/*
 * Shows and edits one port's settings (baud rate, check, data length, stop), chosen by an index
 * passed in the arguments under "dt". When the view is created, it reads the saved home from
 * SPUtils. It then loads that home's saved port list into portList and fills four text views from
 * the entry at that index. Each of four rows opens a MenuListDialog, and a pick updates the label
 * and the entry, then writes the whole list back under the same per-home key. Check and stop are
 * kept as positions into ConfigData arrays, while baud rate and length are kept as parsed
 * integers.
 */
package com.ixrario.smart.dev.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.PortConfig
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

class PortPageFragment : BaseFragment() {

    companion object {
        /**
         * The index goes in under "dt", which onViewCreated reads back with getInt, so it must be
         * a valid index into the loaded port list.
         */
        @JvmStatic
        fun newInstance(dt: Int): PortPageFragment {
            val fragment = PortPageFragment()
            val bundle = Bundle()
            bundle.putInt("dt", dt)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var homeInfo: HomeBean
    private var dt = 0
    /**
     * Starts as whatever ConfigData.portList gives at construction. showDeviceList clears and
     * refills it in place, and the click handlers change its entries and then save all of it.
     */
    private var portList = ConfigData.portList

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_port_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With null arguments the !! throws. With arguments but no "dt" key, getInt gives 0.
        dt = arguments?.getInt("dt")!!
        // If getJsonInfo returns null for "home_info", the !! ends view creation with an
        // exception.
        homeInfo =
            SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        // All four rows share one listener, which tells them apart by view id.
        requireView().findViewById<RelativeLayout>(R.id.selectBaudRate)
            .setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.selectCheck)
            .setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.selectLength)
            .setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.selectStop)
            .setOnClickListener(listener)
        // This must follow the homeInfo assignment, because the storage key is built from
        // homeInfo.homeId.
        showDeviceList()
    }

    private fun showDeviceList() {
        // The key joins "homeId" with the id, e.g. home id 7 gives "homeId7". The click handlers
        // write under this same key.
        val portData =
            SPUtils.getInstance().getJsonInfo("homeId${homeInfo.homeId}",
                object : TypeToken<ArrayList<PortConfig>>() {}.type
            ) as ArrayList<PortConfig>?
        if (portData != null) {
            portList.clear()
            portList.addAll(portData)
        }
        // If dt is past the end of the list, e.g. dt 3 with two saved entries, this throws
        // IndexOutOfBoundsException.
        val config = portList[dt]
        requireView().findViewById<TextViewPlus>(R.id.baudRate)
            .setText(config.baudRate.toString())
        // check is used as an index into checkArray, so a saved value outside its range throws
        // here. The stop row below works the same way with stopArray.
        requireView().findViewById<TextViewPlus>(R.id.checkType)
            .setText(ConfigData.checkArray[config.check])
        requireView().findViewById<TextViewPlus>(R.id.lengthType)
            .setText(config.length.toString())
        requireView().findViewById<TextViewPlus>(R.id.stopType)
            .setText(ConfigData.stopArray[config.stop])
    }

    /**
     * Each branch looks its row up again and compares that row's id with the clicked view's id. It
     * then shows a dialog over the matching option array.
     */
    var listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                requireView().findViewById<RelativeLayout>(R.id.selectBaudRate).id -> {
                    MenuListDialog<String>(requireContext())
                        .setMenuItems(ConfigData.baudRateArray,
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    requireView().findViewById<TextViewPlus>(R.id.baudRate)
                                        .setText(value)
                                    // The chosen text is parsed to an integer, e.g. "9600" is
                                    // stored as 9600. Text that is not a number throws
                                    // NumberFormatException.
                                    portList[dt].baudRate = value.toInt()
                                    // The whole list is saved, not just this entry, so the next
                                    // showDeviceList reload returns the new choice.
                                    SPUtils.getInstance()
                                        .setJsonInfo("homeId${homeInfo.homeId}", portList)
                                }
                            }).show()
                }
                requireView().findViewById<RelativeLayout>(R.id.selectCheck).id -> {
                    MenuListDialog<String>(requireContext())
                        .setMenuItems(ConfigData.checkArray,
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    requireView().findViewById<TextViewPlus>(R.id.checkType)
                                        .setText(value)
                                    // The item position is stored, and showDeviceList uses it
                                    // again to look the label up in checkArray.
                                    portList[dt].check = position
                                    SPUtils.getInstance()
                                        .setJsonInfo("homeId${homeInfo.homeId}", portList)
                                }
                            }).show()
                }
                requireView().findViewById<RelativeLayout>(R.id.selectLength).id -> {
                    MenuListDialog<String>(requireContext())
                        .setMenuItems(ConfigData.lengthArray,
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    requireView().findViewById<TextViewPlus>(R.id.lengthType)
                                        .setText(value)
                                    // Length is parsed to an integer the same way as baud rate.
                                    portList[dt].length = value.toInt()
                                    SPUtils.getInstance()
                                        .setJsonInfo("homeId${homeInfo.homeId}", portList)
                                }
                            }).show()
                }
                requireView().findViewById<RelativeLayout>(R.id.selectStop).id -> {
                    MenuListDialog<String>(requireContext())
                        .setMenuItems(ConfigData.stopArray,
                            object : MenuListDialog.OnMenuItemClickedListener<String> {
                                override fun menuItemClicked(value: String, position: Int) {
                                    requireView().findViewById<TextViewPlus>(R.id.stopType)
                                        .setText(value)
                                    // Stop is stored as a position, read back through stopArray
                                    // like check.
                                    portList[dt].stop = position
                                    SPUtils.getInstance()
                                        .setJsonInfo("homeId${homeInfo.homeId}", portList)
                                }
                            }).show()
                }
            }
        }

    }

}
