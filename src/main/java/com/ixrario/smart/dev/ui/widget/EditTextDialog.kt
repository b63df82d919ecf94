/*
 * Shows a centered text-input dialog at 90% of screen width, prefilled with a title, an initial
 * value and a hint. Confirm passes the current text to InputEditListener.onInputSure. Both buttons
 * then hide the soft keyboard and dismiss.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_edit_text.*

class EditTextDialog(
    context: Context, title: String, value: String, hint: String, listener: InputEditListener
) : Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                listener?.onInputSure(dialogInput.text.toString())
            }
        }
        CommonUtils.hideSoftInput(context, dialogInput)
        dismiss()
    }

    init {

        setContentView(R.layout.dialog_edit_text)
        window!!.setGravity(Gravity.CENTER)
        val lp = window!!.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt() //设置宽度
        window!!.attributes = lp

        dialogTitle.text = title
        dialogInput.setText(value)
        dialogInput.hint = hint

        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)
    }

    // Hiding the keyboard here also covers dismissals that bypass the buttons, such as a back-key
    // cancel, so the input method is not left open after the dialog closes.
    override fun dismiss() {
        CommonUtils.hideSoftInput(context, dialogInput)
        super.dismiss()
    }

}
