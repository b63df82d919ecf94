/*
 * Copies a HomeDeviceInfo field by field into a server-side item. For deviceType 1 with a
 * non-empty configJson, the constructor then parses that JSON as a list of AttributeKnxApp. It
 * converts each entry to AttributeKnx and replaces configJson with the re-serialized list. Every
 * other device keeps configJson exactly as received. The setters only store values and run no
 * conversion, so a configJson set afterwards is not converted.
 */
package com.ixrario.smart.dev.andserver.model;

import android.text.TextUtils;

import com.ixrario.smart.dev.api.response.HomeDeviceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class HomeDeviceItem {
    private Long deviceId;
    private Long homeId;
    private Long roomId;
    private String roomName;
    private Long productId;
    private Long typeId;
    private int st;
    private String deviceName;
    private String imageIcon;
    private String imageIcon2;
    private int deviceType;
    private Long gatewayId;
    private int si;
    private int brand;
    private int addr;
    private int channel;
    private String otherConfig;
    /**
     * After a successful KNX conversion this holds a JSON array of AttributeKnx objects with
     * snake_case keys. Otherwise it holds the string copied from homeDeviceInfo.
     */
    private String configJson;
    private int sortIndex;
    private int state;

    /**
     * Copies the given homeDeviceInfo; for KNX devices configJson is converted to the host's
     * AttributeKnx form. The given object is not changed.
     */
    public HomeDeviceItem(HomeDeviceInfo homeDeviceInfo) {
        // One Gson instance serves both the parse and the re-serialization below.
        Gson gson = new Gson();
        this.deviceId = homeDeviceInfo.getDeviceId();
        this.homeId = homeDeviceInfo.getHomeId();
        this.roomId = homeDeviceInfo.getRoomId();
        this.roomName = homeDeviceInfo.getRoomName();
        this.productId = homeDeviceInfo.getProductId();
        this.typeId = homeDeviceInfo.getTypeId();
        this.st = homeDeviceInfo.getSt();
        this.deviceName = homeDeviceInfo.getDeviceName();
        this.imageIcon = homeDeviceInfo.getImageIcon();
        this.imageIcon2 = homeDeviceInfo.getImageIcon2();
        this.deviceType = homeDeviceInfo.getDeviceType();
        this.gatewayId = homeDeviceInfo.getGatewayId();
        this.si = homeDeviceInfo.getSi();
        this.brand = homeDeviceInfo.getBrand();
        this.addr = homeDeviceInfo.getAddr();
        this.channel = homeDeviceInfo.getChannel();
        this.otherConfig = homeDeviceInfo.getOtherConfig();
        // Assigned before the conversion, and overwritten only at the end of the try block. A
        // failure partway through the list therefore never leaves a partly converted string.
        this.configJson = homeDeviceInfo.getConfigJson();
        this.sortIndex = homeDeviceInfo.getSortIndex();
        this.state = homeDeviceInfo.getState();
        // KNX devices: convert the config from app format into AttributeKnx format
        if (homeDeviceInfo.getDeviceType() == 1 && !TextUtils.isEmpty(homeDeviceInfo.getConfigJson())) {
            // Only JsonSyntaxException is caught, and on it the app-format config is kept. A
            // missing knxEnums list or an address array shorter than three still throws out of the
            // constructor.
            try {
                // The anonymous TypeToken subclass keeps the generic element type at runtime. Gson
                // can then build AttributeKnxApp objects instead of generic maps, which a plain
                // ArrayList.class would give.
                java.lang.reflect.Type listType = new TypeToken<ArrayList<AttributeKnxApp>>() {
                }.getType();
                // JSON whose top level is not an array fails here with JsonSyntaxException and is
                // handled below.
                ArrayList<AttributeKnxApp> attributeKnxApps = gson.fromJson(homeDeviceInfo.getConfigJson(), listType);
                ArrayList<AttributeKnx> attributeKnxes = new ArrayList<>();
                for (AttributeKnxApp attributeKnxApp : attributeKnxApps) {
                    attributeKnxes.add(new AttributeKnx(attributeKnxApp));
                }
                // Worked example: an entry with controlAddress [1, 2, 3] and "upFlag": 1 is
                // written back as "knx_control_addr": 66051 and "upflag": 1. Its knxEnums list
                // becomes the two arrays knx_enum_table and app_enum_table.
                this.configJson = gson.toJson(attributeKnxes);
            } catch (JsonSyntaxException ignored) {
            }

        }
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

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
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

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public Long getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(Long gatewayId) {
        this.gatewayId = gatewayId;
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
}
