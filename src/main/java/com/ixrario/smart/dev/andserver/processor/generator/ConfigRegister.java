/*
 * Applies a WebConfig for one host to an AndServer Register. The constructor stores an AppConfig
 * under the "default" key. onRegister picks the host's config or falls back to that default, and
 * lets it fill a fresh Delegate. It then registers each Website the delegate collected as an
 * adapter and passes on the delegate's multipart setting.
 */
package com.ixrario.smart.dev.andserver.processor.generator;

import android.content.Context;

import com.ixrario.smart.dev.andserver.website.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap = new HashMap<>();

    public ConfigRegister() {
        this.mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context applicationContext, String host, Register register) {
        WebConfig webConfig = mMap.get(host);
        // Hosts without their own config use the default one.
        if (webConfig==null) webConfig = mMap.get("default");
        if (webConfig!=null) {
            Delegate delegate = Delegate.newInstance();
            webConfig.onConfig(applicationContext, delegate);
            List<Website> websiteList = delegate.getWebsites();
            if (websiteList!=null && !websiteList.isEmpty()) {
                for (Website website : websiteList) {
                    register.addAdapter(website);
                }
            }
            // Runs even when no websites were collected, so the multipart setting is passed on
            // whenever a config was found.
            register.setMultipart(delegate.getMultipart());
        }
    }
}
