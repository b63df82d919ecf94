/*
 * Device screen built on DeviceActivity that supplies its layout through setViewLayout and wires
 * five buttons to deviceControl with fixed argument pairs. The three limit buttons share first
 * argument 4 and send 1, 2 or 3; right and reverse share 5 and send 0 or 1.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.DeviceActivity
import kotlinx.android.synthetic.main.activity_cur_test.*

class CurTestActivity:DeviceActivity() {

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_cur_test)
    }

    override fun addViewListener() {
        upLimit.setOnClickListener(listener)
        downLimit.setOnClickListener(listener)
        clearLimit.setOnClickListener(listener)
        right.setOnClickListener(listener)
        reverse.setOnClickListener(listener)
    }

    // One listener serves all five buttons by matching the view id; a click from any other view
    // does nothing.
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                upLimit.id -> {
                    deviceControl(4, 1)
                }
                downLimit.id -> {
                    deviceControl(4, 2)
                }
                clearLimit.id -> {
                    deviceControl(4, 3)
                }
                right.id -> {
                    deviceControl(5, 0)
                }
                reverse.id -> {
                    deviceControl(5, 1)
                }
            }
        }
    }
}
