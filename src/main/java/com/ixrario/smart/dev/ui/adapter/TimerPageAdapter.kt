/*
 * Backs a two-page pager that creates one TimerTabFragment for each tab, passing it the tab index.
 * The page count and the titles both come from storeTabs.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixrario.smart.dev.ui.fragment.TimerTabFragment

class TimerPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, 1) {

    private val storeTabs = arrayOf("场景", "设备")

    override fun getCount(): Int {
        return this.storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        return TimerTabFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return this.storeTabs[position]
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and recreate every page on
     * notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
