/*
 * Feeds HandlerAdapter instances to an AndServer Register. The constructor fills a map keyed by
 * host and puts a HostControllerAdapter under the "default" key. onRegister looks up the adapters
 * for the requested host, appends the default ones, and adds each resulting adapter to the given
 * Register.
 */
package com.ixrario.smart.dev.andserver.processor.generator;

import android.content.Context;

import com.ixrario.smart.dev.andserver.controller.HostControllerAdapter;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegister implements OnRegister {

    /**
     * Maps a host name to its adapters; the constructor fills only the "default" entry.
     */
    private Map<String, List<HandlerAdapter>> mMap = new HashMap<>();

    public AdapterRegister() {
        List<HandlerAdapter> controllers = new ArrayList<>();
        controllers.add(new HostControllerAdapter());
        this.mMap.put("default", controllers);
    }

    @Override
    public void onRegister(Context applicationContext, String host, Register register) {
        List<HandlerAdapter> controllers = mMap.get(host);
        // A host with no entry gets a fresh empty list, so only the default adapters are
        // registered for it.
        if (controllers == null) controllers = new ArrayList<>();
        List<HandlerAdapter> defaultControllers = mMap.get("default");
        if (defaultControllers!=null && !defaultControllers.isEmpty())
            controllers.addAll(defaultControllers);
        if (controllers!=null && !controllers.isEmpty()) {
            for (HandlerAdapter controller : controllers) {
                register.addAdapter(controller);
            }
        }
    }
}
