/*
 * Shows a bottom-anchored dialog holding a color picker that starts at the color given to the
 * constructor. Both buttons share one click listener. The confirm button reads the picker's
 * current color and passes it to the ColorPickListener. Every click then dismisses the dialog, so
 * cancel closes it without any callback.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_color_pick.*

/**
 * @Description 颜色选择弹框
 */
class ColorPickDialog(context: Context, color: Int, private val colorPickListener: ColorPickListener) : Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                val color = colorPicker.color
                colorPickListener.onColorPick(color)
            }
        }
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_color_pick)
        //设置Dialog显示位置
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        //设置Dialog宽度
        val lp = dialogWindow.attributes
        // Width is 90% of the screen width, e.g. 1080 px gives 972 px; assigning the attributes
        // back applies the change to the window.
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        dialogWindow.attributes = lp

        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)

        colorPicker.setInitialColor(color)
        colorPicker.subscribe { color, fromUser, shouldPropagate -> }
    }
}
