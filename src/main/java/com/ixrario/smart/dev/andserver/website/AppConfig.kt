package com.ixrario.smart.dev.andserver.website

import android.content.Context
import com.yanzhenjie.andserver.framework.config.WebConfig

/**
 * Web config applied by ConfigRegister under "default". The server only answers the API routes
 * of HostController, so no website and no multipart settings are added: ConfigRegister then
 * passes a null multipart to the register, which keeps AndServer's defaults.
 *
 * Not annotated with @Config: ConfigRegister is written by hand and the processor is not run.
 */
class AppConfig : WebConfig {
    override fun onConfig(context: Context, delegate: WebConfig.Delegate) {
    }
}
