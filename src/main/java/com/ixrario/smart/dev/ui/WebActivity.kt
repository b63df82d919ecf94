package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity

/**
 * Shows the page at extra "url" in a WebView under the nav bar, titled with extra "title".
 */
class WebActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_web)
        setNavTitle(intent.getStringExtra("title") ?: "", true)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen rather than in an outside browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
