/*
 * Holds one cached video scene as a mutable bean with fourteen fields and plain getters and
 * setters. It has an empty constructor, one that takes everything but id, and one that takes id
 * first. Four fields carry text payloads (taskJson, taskCmd, sceneJson, sceneCmd), stored exactly
 * as given. Nothing parses them or checks that the JSON and command strings agree. Only addr,
 * channel and state are primitive; every other field may be null.
 */
package com.ixrario.smart.db.entity;

/**
 * Cached video (smart) scene of the scene list.
 * Column layout: see {@link com.ixrario.smart.db.dao.CacheSmartSceneDao}.
 */
public class CacheSmartScene {

    /**
     * Left null by the thirteen-argument constructor; only the fourteen-argument constructor or
     * setId fills it.
     */
    private Long id;
    private Long sceneId;
    private Long homeId;
    private Long roomId;
    private String roomPath;
    private String sceneName;
    private String sceneIcon;
    private int addr;
    private int channel;
    /**
     * taskJson and taskCmd are independent strings, so updating one through its setter leaves the
     * other unchanged. A caller that needs them to match must set both.
     */
    private String taskJson;
    private String taskCmd;
    /**
     * Same as for the task pair: sceneJson and sceneCmd are set separately, and nothing here keeps
     * them consistent.
     */
    private String sceneJson;
    private String sceneCmd;
    /**
     * state is a primitive int, so an object built empty reports 0 here, exactly as one explicitly
     * set to 0 would.
     */
    private int state;

    public CacheSmartScene() {
    }

    /** Without the row id, which the database assigns on insert. */
    public CacheSmartScene(Long sceneId, Long homeId, Long roomId, String roomPath, String sceneName, String sceneIcon, int addr, int channel, String taskJson, String taskCmd, String sceneJson, String sceneCmd, int state) {
        this.sceneId = sceneId;
        this.homeId = homeId;
        this.roomId = roomId;
        this.roomPath = roomPath;
        this.sceneName = sceneName;
        this.sceneIcon = sceneIcon;
        this.addr = addr;
        this.channel = channel;
        this.taskJson = taskJson;
        this.taskCmd = taskCmd;
        this.sceneJson = sceneJson;
        this.sceneCmd = sceneCmd;
        this.state = state;
    }

    /**
     * Seven of the fourteen arguments are Strings, and five are Long ids. A swapped pair of the
     * same type, such as taskJson and sceneJson or homeId and roomId, compiles and is stored
     * without complaint.
     */
    public CacheSmartScene(Long id, Long sceneId, Long homeId, Long roomId, String roomPath, String sceneName, String sceneIcon, int addr, int channel, String taskJson, String taskCmd, String sceneJson, String sceneCmd, int state) {
        this.id = id;
        this.sceneId = sceneId;
        this.homeId = homeId;
        this.roomId = roomId;
        this.roomPath = roomPath;
        this.sceneName = sceneName;
        this.sceneIcon = sceneIcon;
        this.addr = addr;
        this.channel = channel;
        this.taskJson = taskJson;
        this.taskCmd = taskCmd;
        this.sceneJson = sceneJson;
        this.sceneCmd = sceneCmd;
        this.state = state;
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

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneIcon() {
        return sceneIcon;
    }

    public void setSceneIcon(String sceneIcon) {
        this.sceneIcon = sceneIcon;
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

    public String getTaskJson() {
        return taskJson;
    }

    public void setTaskJson(String taskJson) {
        this.taskJson = taskJson;
    }

    public String getTaskCmd() {
        return taskCmd;
    }

    public void setTaskCmd(String taskCmd) {
        this.taskCmd = taskCmd;
    }

    public String getSceneJson() {
        return sceneJson;
    }

    public void setSceneJson(String sceneJson) {
        this.sceneJson = sceneJson;
    }

    public String getSceneCmd() {
        return sceneCmd;
    }

    public void setSceneCmd(String sceneCmd) {
        this.sceneCmd = sceneCmd;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
