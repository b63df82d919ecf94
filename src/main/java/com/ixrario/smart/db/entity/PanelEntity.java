/*
 * Holds one key panel of a home as a mutable bean with twelve fields. It has an empty constructor,
 * an all-fields constructor in declaration order, and an unchecked getter and setter for each
 * field.
 */
package com.ixrario.smart.db.entity;

/**
 * A key panel of a home.
 * Column layout: see {@link com.ixrario.smart.db.dao.PanelEntityDao}.
 */
public class PanelEntity {

    /**
     * Separate from panelId, and nothing in this class derives one from the other, so a panel
     * built empty has both null until each is set.
     */
    private Long id;
    private Long panelId;
    private Long homeId;
    private String panelName;
    private int type;
    private Long gatewayId;
    private Long roomId;
    /**
     * roomName is a stored copy kept next to roomId; changing one through its setter leaves the
     * other as it was.
     */
    private String roomName;
    private int addr;
    /**
     * Primitive boolean read through getSupportSense, so a panel built empty reports false.
     */
    private boolean supportSense;
    private int state;
    private int flag;

    public PanelEntity() {
    }

    /**
     * Twelve positional arguments, including five Long ids and four ints. Two of the same type,
     * such as state and flag or homeId and roomId, can be swapped without a compile error.
     */
    public PanelEntity(Long id, Long panelId, Long homeId, String panelName, int type, Long gatewayId, Long roomId, String roomName, int addr, boolean supportSense, int state, int flag) {
        this.id = id;
        this.panelId = panelId;
        this.homeId = homeId;
        this.panelName = panelName;
        this.type = type;
        this.gatewayId = gatewayId;
        this.roomId = roomId;
        this.roomName = roomName;
        this.addr = addr;
        this.supportSense = supportSense;
        this.state = state;
        this.flag = flag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(Long gatewayId) {
        this.gatewayId = gatewayId;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public boolean getSupportSense() {
        return supportSense;
    }

    public void setSupportSense(boolean supportSense) {
        this.supportSense = supportSense;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
