/*
 * Holds one cached host scene as a mutable bean with ten fields, a plain getter and setter for
 * each, and no checks. It can be built empty, with every field but id, or with id first and the
 * rest in the same order. The two filled constructors differ only by that leading argument.
 */
package com.ixrario.smart.db.entity;

/**
 * Cached host scene of the scene list.
 * Column layout: see {@link com.ixrario.smart.db.dao.CacheSceneItemDao}.
 */
public class CacheSceneItem {

    /**
     * This is the only field the nine-argument constructor leaves out, so objects built that way
     * keep id null until setId is called.
     */
    private Long id;
    /**
     * Held apart from id and not checked for uniqueness in this class, so two items may carry the
     * same sceneId.
     */
    private Long sceneId;
    private Long homeId;
    private Long roomId;
    private String roomPath;
    private String name;
    private String imageIcon;
    /**
     * addr, channel and type are primitive ints, so an item built with the empty constructor
     * reports 0 for each until it is set.
     */
    private int addr;
    private int channel;
    private int type;

    public CacheSceneItem() {
    }

    /** Without the row id, which the database assigns on insert. */
    public CacheSceneItem(Long sceneId, Long homeId, Long roomId, String roomPath, String name, String imageIcon, int addr, int channel, int type) {
        this.sceneId = sceneId;
        this.homeId = homeId;
        this.roomId = roomId;
        this.roomPath = roomPath;
        this.name = name;
        this.imageIcon = imageIcon;
        this.addr = addr;
        this.channel = channel;
        this.type = type;
    }

    /**
     * Same as the nine-argument constructor with id in front; passing null for id gives the same
     * object as calling that one.
     */
    public CacheSceneItem(Long id, Long sceneId, Long homeId, Long roomId, String roomPath, String name, String imageIcon, int addr, int channel, int type) {
        this.id = id;
        this.sceneId = sceneId;
        this.homeId = homeId;
        this.roomId = roomId;
        this.roomPath = roomPath;
        this.name = name;
        this.imageIcon = imageIcon;
        this.addr = addr;
        this.channel = channel;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public String getRoomPath() {
        return roomPath;
    }

    public void setRoomPath(String roomPath) {
        this.roomPath = roomPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(String imageIcon) {
        this.imageIcon = imageIcon;
    }

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
