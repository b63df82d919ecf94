/*
 * Groups a home's HomeInfo with its room and device lists into one object. There is only a no-arg
 * constructor and setters, so each part stays null until it is set. The devices are HomeDeviceItem
 * objects, whose KNX configJson is already in AttributeKnx form.
 */
package com.ixrario.smart.dev.andserver.model;

import com.ixrario.smart.dev.api.response.HomeInfo;

import java.util.List;

public class HomeProfile {
    private HomeInfo home;
    private List<HomeRoomItem> rooms;
    private List<HomeDeviceItem> devices;

    public HomeProfile() {
    }

    public HomeInfo getHome() {
        return home;
    }

    public void setHome(HomeInfo home) {
        this.home = home;
    }

    public List<HomeRoomItem> getRooms() {
        return rooms;
    }

    public void setRooms(List<HomeRoomItem> rooms) {
        this.rooms = rooms;
    }

    public List<HomeDeviceItem> getDevices() {
        return devices;
    }

    public void setDevices(List<HomeDeviceItem> devices) {
        this.devices = devices;
    }
}
