/*
 * Supplies three tabs to a ViewPager, building a new fragment for each page and dropping all pages
 * whenever the data set changes.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.ixrario.smart.dev.ui.fragment.StoreAutoFragment
import com.ixrario.smart.dev.ui.fragment.StoreSceneFragment

/**
 * With this behavior only the visible page's fragment reaches the resumed state.
 */
class StorePageAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm,  BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val storeTabs = arrayOf("我的场景", "我的设备", "自动化")

    override fun getCount(): Int = storeTabs.size

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> StoreSceneFragment()
        // Positions 0 and 1 both get a scene fragment, and any other position gets the automation
        // fragment.
        1 -> StoreSceneFragment()
        else -> StoreAutoFragment()
    }

    override fun getPageTitle(position: Int): CharSequence? = storeTabs[position]

    /**
     * POSITION_NONE makes notifyDataSetChanged recreate every page.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

}
