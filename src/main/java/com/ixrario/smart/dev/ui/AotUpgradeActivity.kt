/*
 * Displays the AOT upgrade screen: setLayout inflates its layout and sets the navigation title,
 * passing true as the second setNavTitle argument.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity

class AotUpgradeActivity : BaseActivity() {

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_aot_upgrade)
        setNavTitle("AOT升级", true)
    }

    override fun addViewListener() {

    }

    private val listener = View.OnClickListener {
        when (it.id) {

        }
    }
}
