/*
 * Supplies the response strings for the host HTTP endpoints: the current time as formatted text,
 * and per-home profile, scene and panel data fetched from the application singleton by a numeric
 * home id.
 */
package com.ixrario.smart.dev.andserver.controller;

import com.ixrario.smart.dev.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AndServer 入口
 */
class HostController {

    /**
     * Ping Host description
     */
    String info() {
        return "系统时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * profile Host description
     */
    String profile(long homeId) {
        return MyApplication.instance.getHomeProfile(homeId);
    }

    String scene(long homeId) {
        return MyApplication.instance.getHomeScenes(homeId);
    }
    String panel(long homeId) {
        return MyApplication.instance.getHomePanels(homeId);
    }


}
