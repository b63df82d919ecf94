package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.elvarel.frame.R
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.utils.CommonUtils
import java.io.File

/**
 * Shows a download's progress. ok closes the dialog and lets the download go on in the
 * background; cancel reports false. When the file is set it is reported with true, so the caller
 * can open it.
 */
class DownloadDialog(
    context: Context, title: String, ok: String, cancel: String,
    private val listener: DialogConfirmListener
) : Dialog(context, R.style.menu_dialog_style) {

    private val progress: ProgressBar
    private val percent: TextView

    init {
        setContentView(R.layout.dialog_download)
        window!!.setGravity(Gravity.CENTER)
        val params = window!!.attributes
        params.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window!!.attributes = params
        setCancelable(false)
        findViewById<TextView>(R.id.downloadTitle).text = title
        progress = findViewById(R.id.downloadProgress)
        percent = findViewById(R.id.downloadPercent)
        findViewById<Button>(R.id.confirmSure).text = ok
        findViewById<Button>(R.id.confirmCancel).text = cancel
        findViewById<Button>(R.id.confirmSure).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.confirmCancel).setOnClickListener {
            listener.onDialogConfirm(false, null)
            dismiss()
        }
        setProgress(0)
    }

    /** Progress in percent, 0 to 100. */
    fun setProgress(value: Int) {
        progress.progress = value
        percent.text = "$value%"
    }

    fun setDownloadFile(file: File) {
        listener.onDialogConfirm(true, file)
    }
}
