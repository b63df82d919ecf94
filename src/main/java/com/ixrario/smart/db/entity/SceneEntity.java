package com.ixrario.smart.db.entity;

/**
 * Scene JSON cached for the host: type 0 is a host scene, any other value a video scene. The server's scene id is the key.
 * Column layout: see {@link com.ixrario.smart.db.dao.SceneEntityDao}.
 */
public class SceneEntity {

    private Long sceneId;
    private Long homeId;
    private int type;
    private String sceneData;

    public SceneEntity() {
    }

    public SceneEntity(Long sceneId, Long homeId, int type, String sceneData) {
        this.sceneId = sceneId;
        this.homeId = homeId;
        this.type = type;
        this.sceneData = sceneData;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getHomeId() {
        return homeId;
    }

    public void setHomeId(Long homeId) {
        this.homeId = homeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSceneData() {
        return sceneData;
    }

    public void setSceneData(String sceneData) {
        this.sceneData = sceneData;
    }
}
