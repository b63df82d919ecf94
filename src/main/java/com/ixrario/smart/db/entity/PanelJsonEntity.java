package com.ixrario.smart.db.entity;

/**
 * Panel configuration JSON cached for the host, one row per panel. The panel id is the key.
 * Column layout: see {@link com.ixrario.smart.db.dao.PanelJsonEntityDao}.
 */
public class PanelJsonEntity {

    private Long panelId;
    private Long homeId;
    private int type;
    private String jsonData;

    public PanelJsonEntity() {
    }

    public PanelJsonEntity(Long panelId, Long homeId, int type, String jsonData) {
        this.panelId = panelId;
        this.homeId = homeId;
        this.type = type;
        this.jsonData = jsonData;
    }

    public Long getPanelId() {
        return panelId;
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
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

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
