/*
 * Holds one KNX attribute as it appears in the app-side configJson, which Gson parses in
 * HomeDeviceItem. Group addresses stay as arrays of parts, and enum mappings stay as a list of
 * AttributeKnxEnum. AttributeKnx's conversion constructor reads every field to build the packed
 * form. Only upflag maps to a JSON key that differs from its field name.
 */
package com.ixrario.smart.dev.andserver.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AttributeKnxApp {

    private int fn;
    private String name;
    private int type;
    /**
     * AttributeKnx reads indexes 0 to 2 as the three address parts, so an array shorter than three
     * cannot be converted. backAddress has the same requirement.
     */
    private int[] controlAddress;
    private int[] backAddress;
    private int knxType;
    private int scale;
    /**
     * Each entry's knxValue and appValue land at the same index of AttributeKnx's two tables. The
     * entry's name is not carried over. If the JSON has no knxEnums key, the field stays null and
     * conversion fails.
     */
    private ArrayList<AttributeKnxEnum> knxEnums;
    // The stored config is KnxConfig JSON, whose key is upFlag.
    @SerializedName("upFlag")
    private int upflag;

    /**
     * Gson builds instances through this constructor. Any key missing from the JSON leaves its
     * field at the Java default: 0 for ints, null for the arrays and the list.
     */
    public AttributeKnxApp() {

    }

    public AttributeKnxApp(int fn, String name, int type, int[] controlAddress, int[] backAddress, int knxType, int scale, ArrayList<AttributeKnxEnum> knxEnums, int upflag) {
        this.fn = fn;
        this.name = name;
        this.type = type;
        this.controlAddress = controlAddress;
        this.backAddress = backAddress;
        this.knxType = knxType;
        this.scale = scale;
        this.knxEnums = knxEnums;
        this.upflag = upflag;
    }

    public int getFn() {
        return fn;
    }

    public void setFn(int fn) {
        this.fn = fn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int[] getControlAddress() {
        return controlAddress;
    }

    public void setControlAddress(int[] controlAddress) {
        this.controlAddress = controlAddress;
    }

    public int[] getBackAddress() {
        return backAddress;
    }

    public void setBackAddress(int[] backAddress) {
        this.backAddress = backAddress;
    }

    public int getKnxType() {
        return knxType;
    }

    public void setKnxType(int knxType) {
        this.knxType = knxType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public ArrayList<AttributeKnxEnum> getKnxEnums() {
        return knxEnums;
    }

    public void setKnxEnums(ArrayList<AttributeKnxEnum> knxEnums) {
        this.knxEnums = knxEnums;
    }

    public int getUpflag() {
        return upflag;
    }

    public void setUpflag(int upflag) {
        this.upflag = upflag;
    }
}
