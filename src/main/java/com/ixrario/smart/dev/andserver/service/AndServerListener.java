/*
 * Callbacks that report a server's start with its address, its errors, and its stop.
 */
package com.ixrario.smart.dev.andserver.service;

public interface AndServerListener {

    void onServerStart(String hostAddress);

    void onServerError(String errorString);

    void onServerStop();
}
