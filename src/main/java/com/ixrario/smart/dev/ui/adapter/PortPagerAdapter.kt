/*
 * Gives a FragmentStatePagerAdapter one PortPageFragment per title, each built from its page
 * index, and only the visible page is resumed.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixrario.smart.dev.ui.fragment.PortPageFragment

class PortPagerAdapter(fm: FragmentManager,var title:ArrayList<String>):FragmentStatePagerAdapter(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return title.size
    }

    override fun getItem(position: Int): Fragment {
        return PortPageFragment.newInstance(position)!!
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return title[position]
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
        return POSITION_NONE
    }


}
