/*
 * Shows timers in tabs. A ViewPager is filled by a TimerPageAdapter built on the activity's
 * support fragment manager, and a TabLayout is bound to that pager so tabs and pages stay in step.
 * The listener and initial-data hooks only defer to BaseActivity.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.adapter.TimerPageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.elvarel.frame.utils.CommonUtils

/**
 * 定时列表
 */
class TimerTabListActivity : BaseActivity() {

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_timer_tab_list)
        setNavTitle("定时", true)
        findViewById<ViewPager>(R.id.messagePager).adapter =
            TimerPageAdapter(
                supportFragmentManager
            )
        // Binds the tabs to the pager: tab titles come from the pager's adapter, and selecting a
        // tab switches the page.
        findViewById<TabLayout>(R.id.messageIndicator)
            .setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
    }

    override fun addViewListener() {
        super.addViewListener()
    }

    override fun showInitData() {
        super.showInitData()
    }

    private var listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
        }
    }
}
