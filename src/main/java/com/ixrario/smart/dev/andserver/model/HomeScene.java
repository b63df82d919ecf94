/*
 * Holds two lists of scene strings, host scenes and video scenes. Both start as empty ArrayLists,
 * so the getters return non-null lists unless a setter is given null. The setters keep the passed
 * list itself, and the getters return the stored list without copying.
 */
package com.ixrario.smart.dev.andserver.model;

import java.util.ArrayList;
import java.util.List;

public class HomeScene {
    private List<String> hostScenes = new ArrayList<>();
    private List<String> videoScenes = new ArrayList<>();

    public List<String> getHostScenes() {
        return hostScenes;
    }

    public void setHostScenes(List<String> hostScenes) {
        this.hostScenes = hostScenes;
    }

    public List<String> getVideoScenes() {
        return videoScenes;
    }

    public void setVideoScenes(List<String> videoScenes) {
        this.videoScenes = videoScenes;
    }
}
