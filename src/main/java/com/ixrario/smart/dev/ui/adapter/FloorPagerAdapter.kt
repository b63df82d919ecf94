/*
 * Supplies a ViewPager with one FloorPagerFragment per RoomEntity, built from the room's node and
 * titled with its name; only the visible page is resumed.
 */
package com.ixrario.smart.dev.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.ui.fragment.FloorPagerFragment

/**
 * fm must not be null; the !! throws NullPointerException at construction otherwise.
 */
class FloorPagerAdapter(fm: FragmentManager?, private val rooms:ArrayList<RoomEntity>) : FragmentStatePagerAdapter(fm!!,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    override fun getCount(): Int {
        return rooms.size
    }

    override fun getItem(position: Int): Fragment {
        // Builds a fresh fragment each call; saved page state is restored by the base class.
        return FloorPagerFragment.newInstance(rooms[position].node)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return rooms[position].name
    }

    // Forces every page to be recreated when the data set changes
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
