/*
 * Shows a centred dialog with a web page of terms plus confirm and cancel buttons, and tells the
 * given listener which one was pressed. The init block sizes the window, configures and loads the
 * web view, then attaches one shared click listener to both buttons.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.widget.Button

import com.ixrario.smart.dev.R
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.utils.CommonUtils

class AgreementDialog(
    context: Context,
    private val onConfirmClickedListener: DialogConfirmListener
) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * The clicked view's id picks the flag: true for the confirm button, false for anything else;
     * the text argument is empty either way.
     */
    private val onClickListener =
        View.OnClickListener { view ->
            when (view.id) {
                findViewById<Button>(R.id.confirmSure).id -> onConfirmClickedListener.onDialogConfirm(
                    true,
                    ""
                )
                else -> onConfirmClickedListener.onDialogConfirm(false, "")
            }
            // Runs after either branch, so any click closes the dialog once the listener has been
            // told.
            dismiss()
        }

    init {
        setContentView(R.layout.dialog_agreement)
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.CENTER)
        val lp = dialogWindow.attributes
        // Sizes are fractions of the display, e.g. a 1080 by 2400 pixel screen gives a 972 by 1680
        // window.
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt() // 宽度
        lp.height = (CommonUtils.getDisplayMetrics(context).heightPixels * 0.7).toInt() // 高度
        dialogWindow.attributes = lp
        val settings = findViewById<TermsWebView>(R.id.webView).settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true  //将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true   // 缩放至屏幕的大小
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true  // 设置内置的缩放控件
        settings.displayZoomControls = false  // 隐藏原生的缩放控件
        // Pages are loaded without the cache, and the view may not read local files.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = false
        settings.javaScriptCanOpenWindowsAutomatically = true //支持通过js打开新的窗口
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"
        findViewById<TermsWebView>(R.id.webView).loadUrl("http://app.example:10000/h5/agreement_gtd.html")
        findViewById<TermsWebView>(R.id.webView).setOnCustomScrollChangeListener(object :
            TermsWebView.ScrollInterface {
            override fun onSChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                findViewById<TermsWebView>(R.id.webView).canScrollVertically(1)
            }
        })

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }
}
