/*
 * Hosts the message screen: a ViewPager filled by MessagePageAdapter, with a TabLayout bound to it
 * so the tabs follow the pages. Two toolbar buttons share one click listener. One opens
 * MessageSetActivity, and the other shows a three-item menu dialog.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.viewpager.widget.ViewPager

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.adapter.MessagePageAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.utils.CommonUtils

class MessageActivity : BaseActivity() {

    private val listener=object :View.OnClickListener{
        override fun onClick(v: View) {
            // The soft keyboard is hidden before either toolbar action runs.
            CommonUtils.hideSoftInput(this@MessageActivity,currentFocus)
            when(v.id){
                // The branch values are the view ids looked up at click time, so a click matches
                // the button it came from.
                findViewById<ImageButton>(R.id.navIcon).id->
                {
                    startActivity(Intent(this@MessageActivity,MessageSetActivity::class.java))
                }
                findViewById<ImageButton>(R.id.navIcon2).id->run {
                    val menuList=MenuListDialog<String>(this@MessageActivity)
                        .setMenuItems(arrayListOf("全部已读","全部删除","取消"),
                            object :MenuListDialog.OnMenuItemClickedListener<String>{
                                override fun menuItemClicked(value: String, position: Int) {
                                }
                            })
                    menuList.show()
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_message)
        setNavTitle("我的消息",true)
        setNavIcon(R.mipmap.ic_home_setting,listener =listener)
        setNavIcon2(R.mipmap.ic_message_read,listener = listener)
        findViewById<ViewPager>(R.id.messagePager).adapter= MessagePageAdapter(supportFragmentManager)
        // setupWithViewPager builds the tabs from the pager's adapter, so it must run after the
        // adapter is set on the line above.
        findViewById<TabLayout>(R.id.messageIndicator).setupWithViewPager(findViewById<ViewPager>(R.id.messagePager))
    }

    override fun addViewListener() {
        super.addViewListener()
    }

    override fun showInitData() {
        super.showInitData()
    }

}
