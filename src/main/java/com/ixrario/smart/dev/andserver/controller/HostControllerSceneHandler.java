/*
 * Handles GET on /api/scene/{homeId}: takes homeId from the path, parses it to a long and returns
 * the scene text HostController retrieves for that home inside an ObjectView. An absent or empty
 * id throws PathMissingException and a non-numeric or out-of-range one throws
 * ParamValidateException, so invalid ids never reach the controller.
 */
package com.ixrario.smart.dev.andserver.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.error.PathMissingException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.Map;

 public final class HostControllerSceneHandler extends MappingHandler {

    private Object mHost;

    /**
     * host is expected to be a HostController; the cast in onHandle throws ClassCastException for
     * any other type.
     */
    public HostControllerSceneHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        this.mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object messageConverter = request.getAttribute("http.message.converter");
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            MessageConverter converter = (MessageConverter) messageConverter;
        }
        if (request instanceof MultipartRequest) {
            MultipartRequest multipartRequest = (MultipartRequest) request;
        }

        if (method.allowBody()) {
            request.getBody();
        }


        // Path variables come from the scene mapping, e.g. /api/scene/3 gives homeId mapped to
        // "3".
        Map<String, String> params = getPathVariable(path);

        Long homeId = null;
        String homeIdStr = params.get("homeId");
        // isEmpty is true for both a missing entry and an empty string, and either one is reported
        // as a missing homeId.
        if (TextUtils.isEmpty(homeIdStr)) {
            throw new PathMissingException("homeId");
        } else {
            try {
                // Inputs like "12x" or 9223372036854775808 throw NumberFormatException here, which
                // is rethrown as ParamValidateException; signed values such as -2 parse.
                homeId = Long.valueOf(homeIdStr);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }
        // Both failure branches above throw, so homeId is set by this point and unboxing it to
        // long for scene cannot throw.
        String scene = ((HostController) mHost).scene(homeId);
        return new ObjectView(true, scene);
    }
}
