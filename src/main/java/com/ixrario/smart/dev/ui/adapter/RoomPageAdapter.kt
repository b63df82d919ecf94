/*
 * Supplies a pager with three fragments for homeRoom, scene, device and auto, titled from
 * storeTabs in the same order.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.ui.fragment.RoomAutoFragment
import com.ixrario.smart.dev.ui.fragment.RoomDeviceFragment
import com.ixrario.smart.dev.ui.fragment.RoomSceneFragment

/**
 * Only the visible fragment reaches RESUMED, and the others stop at STARTED.
 */
class RoomPageAdapter(fm: FragmentManager, var homeRoom: RoomBean) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val storeTabs = arrayOf("场景", "设备", "联动")
    override fun getCount(): Int {
        return storeTabs.size
    }

    override fun getItem(position: Int): Fragment {
        // Positions past 1 fall to RoomAutoFragment. The pager only asks for positions below
        // getCount, which is 3.
        return when (position) {
            0 -> {
                RoomSceneFragment.newInstance(homeRoom)
            }
            1 -> {
                RoomDeviceFragment.newInstance(homeRoom)
            }
            else -> {
                RoomAutoFragment.newInstance(homeRoom)
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return storeTabs[position]
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so a changed
     * homeRoom reaches fresh fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
