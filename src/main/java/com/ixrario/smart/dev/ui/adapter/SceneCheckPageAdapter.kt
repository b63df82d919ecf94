/*
 * Supplies three tab pages for picking scene targets, each backed by its own id set. hs goes to
 * the host page, ys to the video page and ps to the panel page. The storeTabs array fixes both the
 * page count and the titles.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.ixrario.smart.dev.ui.fragment.SceneCheckHostFragment
import com.ixrario.smart.dev.ui.fragment.SceneCheckPanelFragment
import com.ixrario.smart.dev.ui.fragment.SceneCheckVideoFragment

class SceneCheckPageAdapter(fm: FragmentManager, var hs: HashSet<Long>,
                            var ys: HashSet<Long>, var ps: HashSet<Long>)
    : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val storeTabs = arrayOf("主机", "影院", "面板")
    override fun getCount(): Int {
        return storeTabs.size
    }

    /**
     * Position 0, and any position other than 1 or 2, yields the host fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> SceneCheckVideoFragment.newInstance(ys)
            2 -> SceneCheckPanelFragment.newInstance(ps)
            else -> SceneCheckHostFragment.newInstance(hs)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
     * fragments are rebuilt rather than reused.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
