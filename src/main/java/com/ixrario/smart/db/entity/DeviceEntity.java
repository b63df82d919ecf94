/*
 * Holds one device of a home as a mutable bean of twenty-six fields. One constructor leaves all of
 * them at their defaults; the other takes all twenty-six in declaration order. Each field has a
 * plain getter and setter with no validation, so any consistency between related fields is up to
 * the caller. For example, roomName is kept apart from roomId. Boxed Long fields may be null,
 * while the int and boolean fields always hold a value, 0 or false when never set.
 */
package com.ixrario.smart.db.entity;

/**
 * A device of a home (bus device, gateway, gateway child, KNX device ...).
 * Column layout: see {@link com.ixrario.smart.db.dao.DeviceEntityDao}.
 */
public class DeviceEntity {

    /**
     * id and deviceId are two separate Long fields, and this class does not derive one from the
     * other. An object built empty has both null until each is set.
     */
    private Long id;
    private Long deviceId;
    private Long homeId;
    private Long productId;
    private Long typeId;
    private String name;
    private String imageIcon;
    /**
     * A second icon string kept next to imageIcon; both are stored as given, and either may be
     * null.
     */
    private String imageIcon2;
    private int type;
    private Long gatewayId;
    private Long roomId;
    private String roomName;
    private int st;
    private int si;
    private int brand;
    private int addr;
    private int channel;
    /**
     * otherConfig and configJson are separate strings with no parsing here; setting one leaves the
     * other as it was.
     */
    private String otherConfig;
    private String configJson;
    /**
     * sortIndex is stored as given; nothing here orders devices by it or keeps indices unique.
     */
    private int sortIndex;
    private int state;
    /**
     * hide is an int, not a boolean like star, so any int value is accepted and kept as is.
     */
    private int hide;
    /**
     * Primitive boolean, so an object built empty reads false. Its getter is getStar, not isStar.
     */
    private boolean star;
    private String paramJson;
    /**
     * power and flag are plain ints with no range checks; any int, including a negative one, is
     * kept.
     */
    private int power;
    private int flag;

    public DeviceEntity() {
    }

    /**
     * Twenty-six positional arguments: seven Long, seven String, eleven int and one boolean.
     * Swapping two of the same type, say state and hide, compiles and stores each value in the
     * other's field.
     */
    public DeviceEntity(Long id, Long deviceId, Long homeId, Long productId, Long typeId, String name, String imageIcon, String imageIcon2, int type, Long gatewayId, Long roomId, String roomName, int st, int si, int brand, int addr, int channel, String otherConfig, String configJson, int sortIndex, int state, int hide, boolean star, String paramJson, int power, int flag) {
        this.id = id;
        this.deviceId = deviceId;
        this.homeId = homeId;
        this.productId = productId;
        this.typeId = typeId;
        this.name = name;
        this.imageIcon = imageIcon;
        this.imageIcon2 = imageIcon2;
        this.type = type;
        this.gatewayId = gatewayId;
        this.roomId = roomId;
        this.roomName = roomName;
        this.st = st;
        this.si = si;
        this.brand = brand;
        this.addr = addr;
        this.channel = channel;
        this.otherConfig = otherConfig;
        this.configJson = configJson;
        this.sortIndex = sortIndex;
        this.state = state;
        this.hide = hide;
        this.star = star;
        this.paramJson = paramJson;
        this.power = power;
        this.flag = flag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getHomeId() {
        return homeId;
    }

    public void setHomeId(Long homeId) {
        this.homeId = homeId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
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

    public String getImageIcon2() {
        return imageIcon2;
    }

    public void setImageIcon2(String imageIcon2) {
        this.imageIcon2 = imageIcon2;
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

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public int getSi() {
        return si;
    }

    public void setSi(int si) {
        this.si = si;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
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

    public String getOtherConfig() {
        return otherConfig;
    }

    public void setOtherConfig(String otherConfig) {
        this.otherConfig = otherConfig;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public boolean getStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    public String getParamJson() {
        return paramJson;
    }

    public void setParamJson(String paramJson) {
        this.paramJson = paramJson;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
