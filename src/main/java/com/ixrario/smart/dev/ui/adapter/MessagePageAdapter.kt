/*
 * Supplies three message tabs to a ViewPager, each a MessageTabFragment built from its tab index.
 * Titles come from the same array that sets the count, and only the current page is resumed.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.ixrario.smart.dev.ui.fragment.MessageTabFragment

class MessagePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var storeTabs = arrayOf("联动消息", "安防报警", "设备日志")

    override fun getCount(): Int {
        return storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        return MessageTabFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    /**
     * POSITION_NONE marks every page as changed on notifyDataSetChanged, so the fragments are
     * rebuilt.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
