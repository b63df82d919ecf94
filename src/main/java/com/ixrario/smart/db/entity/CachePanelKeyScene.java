/*
 * Holds one cached panel key scene as a mutable bean with twelve fields, a getter and a setter for
 * each, and no checks or conversion anywhere. It can be built in two ways. The no-argument
 * constructor leaves every field at its default; the full constructor sets each field in
 * declaration order. An object built empty and then filled through every setter ends up the same
 * as one built in a single call.
 */
package com.ixrario.smart.db.entity;

/**
 * Cached panel key scene of the scene list. The panel key id is the key.
 * Column layout: see {@link com.ixrario.smart.db.dao.CachePanelKeySceneDao}.
 */
public class CachePanelKeyScene {

    /**
     * Boxed Long, so it and the other Long ids can be null. The int fields such as addr and state
     * start at 0 and can never be null, so a stored 0 cannot be told apart from a value that was
     * never set.
     */
    private Long panelKeyId;
    private Long homeId;
    private Long panelId;
    private Long roomId;
    private String panelName;
    private int addr;
    private String keyName;
    private int keyChannel;
    private int type;
    private String typeName;
    private int configType;
    private int state;

    public CachePanelKeyScene() {
    }

    /**
     * Every argument is positional, and the four ids and several ints share a type. Swapping two
     * of the same type, such as homeId and panelId, still compiles and stores each value in the
     * other's field.
     */
    public CachePanelKeyScene(Long panelKeyId, Long homeId, Long panelId, Long roomId, String panelName, int addr, String keyName, int keyChannel, int type, String typeName, int configType, int state) {
        this.panelKeyId = panelKeyId;
        this.homeId = homeId;
        this.panelId = panelId;
        this.roomId = roomId;
        this.panelName = panelName;
        this.addr = addr;
        this.keyName = keyName;
        this.keyChannel = keyChannel;
        this.type = type;
        this.typeName = typeName;
        this.configType = configType;
        this.state = state;
    }

    public Long getPanelKeyId() {
        return panelKeyId;
    }

    public void setPanelKeyId(Long panelKeyId) {
        this.panelKeyId = panelKeyId;
    }

    public Long getHomeId() {
        return homeId;
    }

    public void setHomeId(Long homeId) {
        this.homeId = homeId;
    }

    public Long getPanelId() {
        return panelId;
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public int getKeyChannel() {
        return keyChannel;
    }

    public void setKeyChannel(int keyChannel) {
        this.keyChannel = keyChannel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getConfigType() {
        return configType;
    }

    public void setConfigType(int configType) {
        this.configType = configType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
