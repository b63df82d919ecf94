/*
 * Supplies the two pages of a tabbed pager. Position 1 builds the multi-device fragment and every
 * other position builds the single-device fragment. Count and titles both come from storeTabs.
 * Only the visible page is resumed, and getItemPosition returning POSITION_NONE makes
 * notifyDataSetChanged discard and recreate every page.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixrario.smart.dev.ui.fragment.AddMultiDevice2Fragment
import com.ixrario.smart.dev.ui.fragment.AddSingleDevice2Fragment

class GatewayDevicePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
    fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    private val storeTabs = arrayOf("单个设备", "批量操作")

    override fun getCount(): Int {
        return storeTabs.size
    }

    /**
     * Returns a new fragment instance on each call, so page state is not kept here.
     */
    override fun getItem(position: Int): Fragment {
        if (position == 1) {
            return AddMultiDevice2Fragment()
        }
        return AddSingleDevice2Fragment()

    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE;
    }
}
