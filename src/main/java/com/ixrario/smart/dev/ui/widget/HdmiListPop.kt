/*
 * Popup window that inflates the HDMI list layout, takes focus and closes on outside touches.
 */
package com.ixrario.smart.dev.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import com.ixrario.smart.dev.R

class HdmiListPop(mContext: Context) : PopupWindow(mContext) {


    var mContext = mContext;

    init {
        val conentView =
            LayoutInflater.from(mContext).inflate(R.layout.pop_hdmi_list, null)
        contentView = conentView
        isFocusable = true //可获取焦点
        isOutsideTouchable = true//点击外部 可消失
        update()
        // A transparent background drawable is set alongside isOutsideTouchable so that outside
        // taps can dismiss the popup.
        setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        initPopWindow(contentView)
    }

    private fun initPopWindow(v: View){

    }



}
