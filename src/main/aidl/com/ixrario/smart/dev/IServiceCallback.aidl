// Events the KeepService sends back to a registered screen.
package com.ixrario.smart.dev;

interface IServiceCallback {
    void onResponse(String type, String response);
}
