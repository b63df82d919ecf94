/*
 * Shows a full-width dialog at the bottom that lists items of any type T and reports the tapped
 * item and its index. Callers must call setMenuItems, which returns the dialog for chaining,
 * before any item click, because menuItems stays uninitialized until then.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.elvarel.frame.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.layout_menu_list_dialog.*
import kotlin.math.roundToInt

class MenuListDialog<T>(context: Context) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Holds the list so the click handler can read the item at the tapped position.
     */
    private lateinit var menuItems: List<T>

    init {
        setContentView(R.layout.layout_menu_list_dialog)
        window!!.setGravity(Gravity.BOTTOM)
        val params = window!!.attributes
        params.width = CommonUtils.getDisplayMetrics(context).widthPixels
        window!!.attributes = params
    }

    fun setMenuItems(items: List<T>, listener: OnMenuItemClickedListener<T>): MenuListDialog<T> {
        menuItems = items
        // ArrayAdapter renders each item through its toString in the given row layout.
        menuList.adapter = ArrayAdapter<T>(context, R.layout.layout_menu_dialog_item, items)
        menuList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The callback runs before the dialog is dismissed.
                listener.menuItemClicked(menuItems.get(position), position)
                dismiss()
            }
        }
        // Long lists get a fixed height of 40% of the screen
        if (items.size > 5) {
            val params = window!!.attributes
            // Six or more items fix the height at 40% of the screen height, rounded: 1920 px gives
            // 768 px. Five or fewer items keep the layout's own height.
            params.height = (CommonUtils.getDisplayMetrics(context).heightPixels * 0.4).roundToInt()
            window!!.attributes = params
        }
        return this
    }

    /**
     * Declared as a fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnMenuItemClickedListener<T> {
        fun menuItemClicked(value: T, position: Int)
    }
}
