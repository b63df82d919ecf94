/*
 * Shows a centred modal confirmation dialog with a message, an optional alarm line and two buttons
 * whose labels are passed in. Both buttons share one click listener. It reports true for the
 * confirm button or false for cancel to the optional DialogConfirmListener, then dismisses the
 * dialog. The secondary constructors pass an empty alarm, which hides that line, and fixed default
 * button labels.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.elvarel.frame.R
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.utils.CommonUtils

class ConfirmDialog(context: Context, message: String, alarm: String, ok: String, cancel: String, private val onConfirmClickedListener: DialogConfirmListener?) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Compares against the ids of the buttons in the inflated layout, and clicks from any other
     * view do nothing; the second callback argument is always null here.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        if (v.id == findViewById<Button>(R.id.confirmSure).id) {
            onConfirmClickedListener?.onDialogConfirm(true, null)
            dismiss()
        } else if (v.id == findViewById<Button>(R.id.confirmCancel).id) {
            onConfirmClickedListener?.onDialogConfirm(false, null)
            dismiss()
        }
    }

    init {
        setContentView(R.layout.layout_confirm_dialog)
        val window = getWindow()!!
        window.setGravity(Gravity.CENTER)
        // The edited attributes are assigned back so the window applies the new width: a 1080 px
        // wide screen gives 972 px.
        val wl = window.attributes
        wl.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = wl

        val messageView = findViewById<TextView>(R.id.confirmMessage)
        messageView.text = message
        // An empty alarm is set to GONE, so its view takes no space in the layout.
        if (TextUtils.isEmpty(alarm)) {
            findViewById<TextView>(R.id.confirmAlarm).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.confirmAlarm).text = alarm
            findViewById<TextView>(R.id.confirmAlarm).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.confirmCancel).text = cancel
        findViewById<Button>(R.id.confirmSure).text = ok

        // 设置自定义的OnClick
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }


    constructor(context: Context, message: String, listener: DialogConfirmListener) : this(context, message, "", "确定", "取消", listener)

    constructor(context: Context, message: String, alarm: String, listener: DialogConfirmListener) : this(context, message, alarm, "确定", "取消", listener)
}
