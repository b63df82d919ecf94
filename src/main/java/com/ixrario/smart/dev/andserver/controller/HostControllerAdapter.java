/*
 * Builds the routing table for the host endpoints: four GET routes (ping, profile, scene, panel),
 * each producing JSON in UTF-8 and matched both with and without a trailing slash. Each route is
 * bound to its own handler class, and all handlers share one HostController, so controller methods
 * are reached through these handlers. The table is filled once in the constructor and handed to
 * the AndServer MappingAdapter base through getMappingMap, with getHost exposing the shared
 * controller.
 */
package com.ixrario.smart.dev.andserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HostControllerAdapter extends MappingAdapter {

    /**
     * One controller instance is passed to all four handlers created below, so any state added to
     * HostController is shared across routes.
     */
    private HostController mHost = new HostController();
    /**
     * LinkedHashMap keeps routes in insertion order: ping, profile, scene, panel.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public HostControllerAdapter() {
        Mapping infoMapping = new Mapping();
        Path infoMappingPath = new Path();
        // Both slash forms are registered so /api/ping and /api/ping/ reach the same handler.
        infoMappingPath.addRule("/api/ping/");
        infoMappingPath.addRule("/api/ping");
        infoMapping.setPath(infoMappingPath);
        Method infoMappingMethod = new Method();
        infoMappingMethod.addRule("GET");
        infoMapping.setMethod(infoMappingMethod);
        Mime infoMappingProduce = new Mime();
        infoMappingProduce.addRule("application/json;charset=UTF-8");
        infoMapping.setProduce(infoMappingProduce);
        // Addition is left empty and the handler gets a null CrossOrigin, so this route carries no
        // extra rules or cross-origin settings.
        Addition infoMappingAddition = new Addition();

        mMappingMap.put(infoMapping, new HostControllerInfoHandler(mHost, infoMapping, infoMappingAddition, null));

        Mapping profileMapping = new Mapping();
        Path profileMappingPath = new Path();
        // {homeId} is a path variable the handler looks up by the exact name homeId; renaming it
        // here would make every profile request end in PathMissingException.
        profileMappingPath.addRule("/api/profile/{homeId}");
        profileMappingPath.addRule("/api/profile/{homeId}/");
        profileMapping.setPath(profileMappingPath);
        Method profileMappingMethod = new Method();
        profileMappingMethod.addRule("GET");
        profileMapping.setMethod(profileMappingMethod);
        Mime profileMappingProduce = new Mime();
        profileMappingProduce.addRule("application/json;charset=UTF-8");
        profileMapping.setProduce(profileMappingProduce);
        Addition profileMappingAddition = new Addition();

        mMappingMap.put(profileMapping, new HostControllerProfileHandler(mHost, profileMapping, profileMappingAddition, null));


        Mapping sceneMapping = new Mapping();
        Path sceneMappingPath = new Path();
        sceneMappingPath.addRule("/api/scene/{homeId}/");
        sceneMappingPath.addRule("/api/scene/{homeId}");
        sceneMapping.setPath(sceneMappingPath);
        Method sceneMappingMethod = new Method();
        sceneMappingMethod.addRule("GET");
        sceneMapping.setMethod(sceneMappingMethod);
        Mime sceneMappingProduce = new Mime();
        sceneMappingProduce.addRule("application/json;charset=UTF-8");
        sceneMapping.setProduce(sceneMappingProduce);
        Addition sceneMappingAddition = new Addition();

        mMappingMap.put(sceneMapping, new HostControllerSceneHandler(mHost, sceneMapping, sceneMappingAddition, null));


        Mapping panelMapping = new Mapping();
        Path panelMappingPath = new Path();
        panelMappingPath.addRule("/api/panel/{homeId}");
        panelMappingPath.addRule("/api/panel/{homeId}/");
        panelMapping.setPath(panelMappingPath);
        Method panelMappingMethod = new Method();
        panelMappingMethod.addRule("GET");
        panelMapping.setMethod(panelMappingMethod);
        Mime panelMappingProduce = new Mime();
        panelMappingProduce.addRule("application/json;charset=UTF-8");
        panelMapping.setProduce(panelMappingProduce);
        Addition panelMappingAddition = new Addition();

        mMappingMap.put(panelMapping, new HostControllerPanelHandler(mHost, panelMapping, panelMappingAddition, null));
    }

    /**
     * Exposes the route table built in the constructor to the MappingAdapter base.
     */
    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected HostController getHost() {
        return mHost;
    }
}
