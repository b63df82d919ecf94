/*
 * Supplies the three scene tabs to a pager, building a new host, video or panel fragment for each
 * page and taking each title from storeTabs.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ixrario.smart.dev.ui.fragment.SceneHostFragment
import com.ixrario.smart.dev.ui.fragment.ScenePanelFragment
import com.ixrario.smart.dev.ui.fragment.SceneVideoFragment

class SceneTabPageAdapter : FragmentStatePagerAdapter {
    private var storeTabs = arrayOf("主机","影院", "面板")

    /**
     * With this behavior only the visible fragment reaches the resumed state; off-screen pages
     * stop at started.
     */
    constructor(fm: FragmentManager) : super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

    override fun getCount(): Int {
        return storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        // Position 1 gives the video page, 2 the panel page, and any other value, including 0, the
        // host page.
        return when(position){
            1 ->{
                SceneVideoFragment()
            }

            2 ->{
                ScenePanelFragment()
            }

            else ->{
                SceneHostFragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    // Forces pages to be recreated on notifyDataSetChanged
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
