/*
 * Maps one app-side value to a KNX value, with a name. AttributeKnx copies knxValue and appValue
 * into the same index of its two tables. The name is kept only here and never reaches the packed
 * form.
 */
package com.ixrario.smart.dev.andserver.model;

public class AttributeKnxEnum {

    private String name;
    private int appValue;
    private int knxValue;

    public AttributeKnxEnum() {
    }

    public AttributeKnxEnum(String name, int appValue, int knxValue) {
        this.name = name;
        this.appValue = appValue;
        this.knxValue = knxValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAppValue() {
        return appValue;
    }

    public void setAppValue(int appValue) {
        this.appValue = appValue;
    }

    public int getKnxValue() {
        return knxValue;
    }

    public void setKnxValue(int knxValue) {
        this.knxValue = knxValue;
    }
}
