/*
 * Shows a full-screen splash and starts InitDataService. After one second it opens LoginActivity
 * if no user token is stored, and HomeListActivity otherwise.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.WindowManager

import com.ixrario.smart.dev.service.InitDataService
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils

class SplashActivity : BaseActivity() {
    override fun setLayout(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        startService(Intent(this, InitDataService::class.java))
        Handler().postDelayed({
            // An empty or missing token counts as logged out. The token itself is not checked with
            // the server here.
            if (TextUtils.isEmpty(SPUtils.getInstance()?.getString("user_token"))) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                startActivity(Intent(this, HomeListActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        }, 1000)
    }
}
