/*
 * Supplies a two-page ViewPager: position 1 creates AddMultiDeviceFragment and any other position
 * creates AddSingleDeviceFragment, with titles from storeTabs. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.ixrario.smart.dev.ui.fragment.AddMultiDeviceFragment
import com.ixrario.smart.dev.ui.fragment.AddSingleDeviceFragment

class ConfigDevicePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    private val storeTabs = arrayOf("单个设备", "批量操作")

    /**
     * The page count follows storeTabs, so adding a title also needs a matching getItem case.
     */
    override fun getCount(): Int {
        return storeTabs.size;
    }

    override fun getItem(position: Int): Fragment {
        return if (position == 1) AddMultiDeviceFragment() else AddSingleDeviceFragment();
    }


    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }


    /**
     * POSITION_NONE marks every page as gone on notifyDataSetChanged, so the pager builds new
     * fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

}
