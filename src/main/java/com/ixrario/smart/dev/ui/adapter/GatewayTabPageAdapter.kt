/*
 * Supplies two tabs to a ViewPager, a device fragment and a group fragment, and only the current
 * page is resumed.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.ixrario.smart.dev.ui.fragment.GatewayDeviceFragment
import com.ixrario.smart.dev.ui.fragment.GatewayGroupFragment

class GatewayTabPageAdapter constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var storeTabs = arrayOf("设备", "组")
    override fun getCount(): Int {
        return storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        // Any position other than 1 yields a device fragment; with a count of 2, that means
        // position 0.
        return if(position != 1){GatewayDeviceFragment()}else{GatewayGroupFragment()}
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged treat the existing pages as removed, so both
     * fragments are created anew.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
