/*
 * Settings screen that sets its layout and title; its view-listener hook registers nothing.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity

class CommonSetActivity:BaseActivity() {
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_common_set)
        setNavTitle("通用设置", true)
    }

    override fun addViewListener() {

    }

    private val listener = View.OnClickListener {v->
        when(v.id){

        }
    }
}
