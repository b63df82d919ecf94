/*
 * Shows a full-width sheet at the bottom with three labelled buttons and reports which one was
 * tapped through MenuItemClickedListener. The labels are fixed at construction. One shared
 * listener maps each button's view id to its label and a position from 0 to 2, then always
 * dismisses.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.elvarel.frame.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.layout_menu_dialog.*

class MenuDialog(context: Context,
                 item1: String,
                 item2: String,
                 item3: String,
                 menuItemClickedListener: MenuItemClickedListener) : Dialog(context, R.style.menu_dialog_style) {

    // The two-item form fills the third button with a fixed default label.
    constructor(context: Context,
                 item1: String,
                 item2: String,
                 menuItemClickedListener: MenuItemClickedListener) : this(context, item1, item2, "取消", menuItemClickedListener)

    interface MenuItemClickedListener {
        fun onMenuItemClicked(value: String, position: Int)
    }

    // Any click reports the chosen item, then closes the dialog
    private var listener = View.OnClickListener {
        // The third button is reported like a normal item at position 2, so listeners get a
        // callback for it too.
        when(it.id){
            dialogMenu1.id -> menuItemClickedListener.onMenuItemClicked(item1, 0)
            dialogMenu2.id -> menuItemClickedListener.onMenuItemClicked(item2, 1)
            dialogMenuCancel.id -> menuItemClickedListener.onMenuItemClicked(item3, 2)
        }
        dismiss()
    }

    // Property initializers and init blocks run in declaration order, so the listener already
    // exists here; moving init above it would pass null to setOnClickListener.
    init {
        setContentView(R.layout.layout_menu_dialog)
        window!!.setGravity(Gravity.BOTTOM)

        val params = window!!.attributes
        params.width = CommonUtils.getDisplayMetrics(context).widthPixels
        window!!.attributes = params

        dialogMenu1.text = item1
        dialogMenu1.setOnClickListener(listener)

        dialogMenu2.text = item2
        dialogMenu2.setOnClickListener(listener)

        dialogMenuCancel.text = item3
        dialogMenuCancel.setOnClickListener(listener)
    }
}
