/*
 * Shows a centered upgrade prompt with the version and release notes, and reports the user's
 * choice to a confirm listener. Both buttons share one click handler, which picks the result by
 * view id and then dismisses the dialog.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elvarel.frame.R
import com.elvarel.frame.listener.DialogConfirmListener

/**
 * 软件升级 dialog
 */
class UpdateAppDialog(
    context: Context?,
    version: String?,
    notice: String?,
    force: Boolean,
    private val onConfirmClickedListener: DialogConfirmListener?
) : Dialog(context!!, R.style.menu_dialog_style) {
    private val title: TextView
    private val content: TextView
    private val btnOk: Button
    private val btnCancel: Button

    init {
        // The layout must be set before the findViewById lookups below, or they would find no
        // views.
        setContentView(R.layout.dialog_update_app)
        window!!.setGravity(Gravity.CENTER)
        // Back presses and outside taps cannot close it, so the two buttons are the only way out.
        setCancelable(false)

        title = findViewById(R.id.update_title)
        content = findViewById(R.id.update_content)
        btnOk = findViewById(R.id.update_ok)
        btnCancel = findViewById(R.id.update_cancel)

        // In force mode the cancel button only changes its label; it still reports false, and any
        // exit is left to the listener.
        btnCancel.text = if (force) "退出" else "取消"
        title.text = "新版本 v$version"
        content.text = notice

        val onClickListener = View.OnClickListener { v ->
            if (v.id == R.id.update_ok) {
                if (onConfirmClickedListener != null) {
                    onConfirmClickedListener.onDialogConfirm(true, null)
                }
            } else if (v.id == R.id.update_cancel) {
                if (onConfirmClickedListener != null) {
                    onConfirmClickedListener.onDialogConfirm(false, null)
                }
            }
            dismiss()
        }
        findViewById<View>(R.id.update_ok).setOnClickListener(onClickListener)
        findViewById<View>(R.id.update_cancel).setOnClickListener(onClickListener)
    }
}
