/*
 * Holds one floor or room as a single mutable record, and both kinds share the same shape. The
 * empty constructor plus setters and the all-field constructor are the two ways to fill it.
 * toString hands back the name, which lets the record go straight into a list that shows items by
 * their text. The record does no checking: type, flag and the node links hold whatever they were
 * given.
 */
package com.ixrario.smart.db.entity;

/**
 * A floor (type 0) or a room (type 1) of a home. flag -1 marks a row deleted locally.
 * Column layout: see {@link com.ixrario.smart.db.dao.RoomEntityDao}.
 */
public class RoomEntity {

    /**
     * id, roomId, homeId, node and parentNode are boxed Longs and start null. Code that reads them
     * as plain numbers must expect that null.
     */
    private Long id;
    private Long roomId;
    private Long homeId;
    private Long node;
    private Long parentNode;
    private String name;
    private String imageIcon;
    /**
     * type, sortIndex and flag are primitives, so a record built with the empty constructor starts
     * as type 0, which is a floor. It also starts with sortIndex 0 and flag 0, so it is not marked
     * deleted. This holds until a setter changes them.
     */
    private int type;
    private String parentName;
    private int sortIndex;
    /**
     * checked is a primitive boolean and starts false. Its getter is named getChecked, not
     * isChecked, and callers use that name.
     */
    private boolean checked;
    private int flag;

    public RoomEntity() {
    }

    /**
     * The arguments follow the order in which the fields are declared, and checked comes just
     * before flag. Swapping two of the int arguments (type, sortIndex, flag) still compiles, so
     * their order must be kept by hand.
     */
    public RoomEntity(Long id, Long roomId, Long homeId, Long node, Long parentNode, String name, String imageIcon, int type, String parentName, int sortIndex, boolean checked, int flag) {
        this.id = id;
        this.roomId = roomId;
        this.homeId = homeId;
        this.node = node;
        this.parentNode = parentNode;
        this.name = name;
        this.imageIcon = imageIcon;
        this.type = type;
        this.parentName = parentName;
        this.sortIndex = sortIndex;
        this.checked = checked;
        this.flag = flag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public Long getHomeId() {
        return homeId;
    }

    public void setHomeId(Long homeId) {
        this.homeId = homeId;
    }

    public Long getNode() {
        return node;
    }

    public void setNode(Long node) {
        this.node = node;
    }

    public Long getParentNode() {
        return parentNode;
    }

    public void setParentNode(Long parentNode) {
        this.parentNode = parentNode;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** The name, as the menu lists (MenuListDialog) show their items. */
    @Override
    public String toString() {
        return name;
    }
}
