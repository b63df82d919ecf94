/*
 * Supplies a pager with three IconFragment pages, each created from its index, and titles them
 * from storeTabs by the same index.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.ixrario.smart.dev.ui.fragment.IconFragment

class IconPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val storeTabs = arrayOf("灯光", "影院", "其他")

    override fun getCount(): Int {
        return storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        return IconFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return storeTabs[position]
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged instead of
     * keeping the existing fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
