/*
 * Shows the message settings layout under its nav title; the listener and initial-data hooks are
 * overridden only to call through to the base activity.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.utils.CommonUtils

class MessageSetActivity: BaseActivity(){
    private val listener=object :View.OnClickListener{
        override fun onClick(v: View) {
            CommonUtils.hideSoftInput(this@MessageSetActivity,currentFocus)
            when(v.id){

            }
        }
    }
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_message_set)
        setNavTitle("消息设置",true)

    }

    override fun addViewListener() {
        super.addViewListener()
    }

    override fun showInitData() {
        super.showInitData()
    }

}
