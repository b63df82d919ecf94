package com.ixrario.smart.dev.andserver.model;

import com.ixrario.smart.dev.api.response.RoomBean;

/**
 * Room or floor record sent to the host in the profile. Fields are copied once in the
 * constructor, so later changes to the source are not seen here. type 0 is a floor, 1 a room;
 * a room's parentNode is the node of its floor.
 */
public class HomeRoomItem {
    private Long roomId;
    private Long homeId;
    private Long node;
    private Long parentNode;
    private String name;
    private String imageIcon;
    private int type;
    private String parentName;
    private int sortIndex;
    private int flag;

    public HomeRoomItem(RoomBean roomBean) {
        this.roomId = roomBean.getRoomId();
        this.homeId = roomBean.getHomeId();
        this.node = roomBean.getNode();
        this.parentNode = roomBean.getParentNode();
        this.name = roomBean.getName();
        this.imageIcon = roomBean.getImageIcon();
        this.type = roomBean.getType();
        this.parentName = roomBean.getParentName();
        this.sortIndex = roomBean.getSortIndex();
        this.flag = roomBean.getFlag();
    }

    public Long getRoomId() {
        return roomId;
    }

    public Long getHomeId() {
        return homeId;
    }

    public Long getNode() {
        return node;
    }

    public Long getParentNode() {
        return parentNode;
    }

    public String getName() {
        return name;
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public int getType() {
        return type;
    }

    public String getParentName() {
        return parentName;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public int getFlag() {
        return flag;
    }
}
