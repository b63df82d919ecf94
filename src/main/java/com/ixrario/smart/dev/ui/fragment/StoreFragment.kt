/*
 * Builds the store screen: a tabbed pager filled by StorePageAdapter, under a header with the home
 * name, messages, a security toggle, weather cells, power and chart entries. One shared click
 * listener routes taps by view id to other activities, and the add button picks its target from
 * the selected tab. The weather cells are filled from two places: the activity-scoped HomeVModel's
 * weatherRefresh stream, and the "wea_info" JSON read after WeatherSetActivity returns OK. The
 * home label is re-read from the stored "home_info" on every resume.
 */
package com.ixrario.smart.dev.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.WeatherJson
import com.ixrario.smart.dev.common.WeatherUtils
import com.ixrario.smart.dev.ui.AutoListActivity
import com.ixrario.smart.dev.ui.DeviceListActivity
import com.ixrario.smart.dev.ui.HomeListActivity
import com.ixrario.smart.dev.ui.KwhChartActivity
import com.ixrario.smart.dev.ui.MessageActivity
import com.ixrario.smart.dev.ui.SceneListActivity
import com.ixrario.smart.dev.ui.WeatherSetActivity
import com.ixrario.smart.dev.ui.adapter.StorePageAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.HomeVModel
import com.ixrario.smart.dev.utils.SPUtils
import com.google.android.material.tabs.TabLayout

class StoreFragment : BaseFragment() {

    /**
     * This flag only drives the security icon and label shown on long press. It starts on, so the
     * first long press switches the display to the off icon.
     */
    private var securitySwitch = true
    /**
     * Request code passed to startActivityForResult for WeatherSetActivity and checked again in
     * onActivityResult.
     */
    private val editWeather = 1

    private lateinit var homeVModel: HomeVModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        marginStateBarHeight(requireView().findViewById(R.id.topLayout))

        val pageAdapter =
            StorePageAdapter(
                childFragmentManager
            )
        // The tab strip takes its tabs from this pager's adapter and stays in step with the page,
        // so the selected tab position that the add button reads is the pager page index.
        requireView().findViewById<ViewPager>(R.id.storePager).adapter = pageAdapter
        requireView().findViewById<TabLayout>(R.id.storeIndicator)
            .setupWithViewPager(requireView().findViewById(R.id.storePager))

        requireView().findViewById<RelativeLayout>(R.id.message).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.homeName).setOnClickListener(listener)

        requireView().findViewById<LinearLayout>(R.id.security).setOnClickListener(listener)
        // A long press only flips the local flag and swaps the icon and text. Returning true
        // consumes the press, so the shared click listener does not also run for it.
        requireView().findViewById<LinearLayout>(R.id.security).setOnLongClickListener {
            securitySwitch = !securitySwitch
            if (securitySwitch) {
                requireView().findViewById<ImageView>(R.id.securityIcon)
                    .setImageResource(R.mipmap.ic_security_on)
                requireView().findViewById<TextView>(R.id.securityState).text =
                    "安防开"
            } else {
                requireView().findViewById<ImageView>(R.id.securityIcon)
                    .setImageResource(R.mipmap.ic_security_off)
                requireView().findViewById<TextView>(R.id.securityState).text =
                    "安防关"
            }
            return@setOnLongClickListener true
        }

        requireView().findViewById<LinearLayout>(R.id.weatherView).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.power).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.chart).setOnClickListener(listener)

        // The ViewModel is scoped to the hosting activity, so the same HomeVModel instance and its
        // weatherRefresh data are shared with the activity and any fragment that asks for it the
        // same way.
        homeVModel = ViewModelProvider(requireActivity()).get(
            HomeVModel::class.java
        )

        // Observed with the view lifecycle owner, so updates stop once the view is destroyed. The
        // four icon and name cells are looked up on each update and passed to WeatherUtils in cell
        // order 1 to 4.
        homeVModel.weatherRefresh.observe(viewLifecycleOwner) {
            val iconI = arrayOf<ImageView>(
                requireView().findViewById(R.id.cellIcon1),
                requireView().findViewById(R.id.cellIcon2),
                requireView().findViewById(R.id.cellIcon3),
                requireView().findViewById(R.id.cellIcon4)
            )
            val nameI = arrayOf<TextView>(
                requireView().findViewById(R.id.cellName1),
                requireView().findViewById(R.id.cellName2),
                requireView().findViewById(R.id.cellName3),
                requireView().findViewById(R.id.cellName4)
            )
            WeatherUtils.showWeatherInfo(it, iconI, nameI)
        }

        requireView().findViewById<ImageView>(R.id.addItem).setOnClickListener(listener)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume rather than once, so a home chosen or created in HomeListActivity
        // shows when the user comes back. With nothing stored, the label shows the create-home
        // text instead.
        val homeI = SPUtils.getInstance().getJsonInfo(
            "home_info",
            HomeBean::class.java
        )
        if (homeI != null) {
            requireView().findViewById<TextView>(R.id.homeName).text = homeI.homeNo
        } else {
            requireView().findViewById<TextView>(R.id.homeName).text = "创建房屋"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only an OK return for the weather request redraws the cells. The new settings come from
        // the stored "wea_info" JSON rather than from the result intent, and nothing is redrawn if
        // that entry is missing.
        if (resultCode == Activity.RESULT_OK && requestCode == editWeather) {
            val weaD = SPUtils.getInstance().getJsonInfo(
                "wea_info",
                WeatherJson::class.java
            )

            if (weaD != null) {
                val iconI = arrayOf<ImageView>(
                    requireView().findViewById(R.id.cellIcon1),
                    requireView().findViewById(R.id.cellIcon2),
                    requireView().findViewById(R.id.cellIcon3),
                    requireView().findViewById(R.id.cellIcon4)
                )
                val nameI = arrayOf<TextView>(
                    requireView().findViewById(R.id.cellName1),
                    requireView().findViewById(R.id.cellName2),
                    requireView().findViewById(R.id.cellName3),
                    requireView().findViewById(R.id.cellName4)
                )
                WeatherUtils.showWeatherInfo(weaD, iconI, nameI)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shared by every clickable header view. Each branch compares the tapped view's id with the id
     * of a view in this fragment's layout; as a property it already exists when onViewCreated
     * registers it.
     */
    private val listener = View.OnClickListener {
        when (it.id) {
            requireView().findViewById<TextView>(R.id.homeName).id -> {
                startActivity(
                    Intent(
                        requireContext(),
                        HomeListActivity::class.java
                    )
                )
            }
            requireView().findViewById<RelativeLayout>(R.id.message).id -> {
                startActivity(
                    Intent(
                        requireContext(),
                        MessageActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.security).id -> {
            }
            // Started for a result with editWeather, so that onActivityResult can redraw the
            // weather cells when the settings screen closes.
            requireView().findViewById<LinearLayout>(R.id.weatherView).id -> {
                startActivityForResult(
                    Intent(
                        requireContext(),
                        WeatherSetActivity::class.java
                    ), editWeather
                )
            }
            requireView().findViewById<LinearLayout>(R.id.power).id -> {
            }
            requireView().findViewById<LinearLayout>(R.id.chart).id -> {
                startActivity(
                    Intent(
                        requireContext(),
                        KwhChartActivity::class.java
                    )
                )
            }
            requireView().findViewById<ImageView>(R.id.addItem).id -> {
                // The target depends on the visible tab: position 0 opens SceneListActivity, 1
                // opens DeviceListActivity and 2 opens AutoListActivity. Any other position,
                // including -1 when no tab is selected, starts nothing.
                when (requireView().findViewById<TabLayout>(R.id.storeIndicator).selectedTabPosition) {
                    0 -> {
                        startActivity(
                            Intent(
                                requireContext(),
                                SceneListActivity::class.java
                            )
                        )
                    }
                    1 -> {
                        startActivity(
                            Intent(
                                requireContext(),
                                DeviceListActivity::class.java
                            )
                        )
                    }
                    2 -> {
                        startActivity(
                            Intent(
                                requireContext(),
                                AutoListActivity::class.java
                            )
                        )
                    }
                }
            }
        }
    }
}
