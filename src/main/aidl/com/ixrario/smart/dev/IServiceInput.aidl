// Commands a screen sends to the KeepService, and registration for its events.
package com.ixrario.smart.dev;

import com.ixrario.smart.dev.IServiceCallback;

interface IServiceInput {
    void registerCallBack(IServiceCallback cb);
    void unregisterCallBack(IServiceCallback cb);
    void inputService(String type, String value);
}
