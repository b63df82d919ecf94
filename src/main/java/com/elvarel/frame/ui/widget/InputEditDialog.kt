/*
 * Shows a centred dialog with a title, one text field and two buttons, and hands the entered text
 * to a DialogConfirmListener. All setup runs in init, and a single shared click listener routes
 * both buttons by view id.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.elvarel.frame.R
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.layout_input_edit_dialog.*

class InputEditDialog(
    context: Context, title: String, hint: String, text: String, ok: String?, cancel: String?,
    private val onConfirmClickedListener: DialogConfirmListener
) : Dialog(context, R.style.menu_dialog_style) {

    // Fills the two button labels with fixed default strings.
    constructor(context: Context, title: String, hint: String, text: String, listener: DialogConfirmListener)
            : this(context, title, hint, text, "确定", "取消", listener)

    init {
        setContentView(R.layout.layout_input_edit_dialog)
        window!!.setGravity(Gravity.CENTER)

        val params = window!!.attributes
        // The width is 80% of the display width, truncated: a screen 1080 px wide gives 864 px.
        params.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.8).toInt()
        window!!.attributes = params

        // Combines the text class with the web-password variation.
        inputEdit.inputType =
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_CLASS_TEXT
        inputTitle.text = title
        inputEdit.setText(text)
        inputEdit.hint = hint

        confirmCancel.text = cancel
        confirmOk.text = ok

        // An empty input shows the hint as a toast instead of confirming
        val listener = View.OnClickListener { v ->
            when (v.id) {
                // TextUtils.isEmpty only checks for zero length, so input made only of spaces
                // still confirms.
                confirmOk.id -> if (TextUtils.isEmpty(inputEdit.text)) {
                    Toast.makeText(context, hint, Toast.LENGTH_SHORT).show()
                } else {

                    // The callback runs before dismiss and always receives true; the cancel button
                    // never calls it.
                    onConfirmClickedListener.onDialogConfirm(true, inputEdit.text.toString())

                    dismiss()
                }
                confirmCancel.id -> dismiss()
            }
        }

        confirmOk.setOnClickListener(listener)
        confirmCancel.setOnClickListener(listener)
    }
}
