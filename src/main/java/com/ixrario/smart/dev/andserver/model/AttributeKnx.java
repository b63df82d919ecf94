/*
 * Holds one KNX attribute in packed form, with each three-part group address folded into a single
 * int and the enum mapping split into two parallel int arrays. The conversion constructor builds
 * it from a Gson-parsed AttributeKnxApp. HomeDeviceItem re-serializes a list of these with Gson.
 * No field has a SerializedName, so the JSON keys are the snake_case field names as written here.
 */
package com.ixrario.smart.dev.andserver.model;

public class AttributeKnx {

    private int fn;
    private String name;
    private int app_type;
    /**
     * Packed as first part * 65536 + second part * 256 + third part, so the address {1, 2, 3} is
     * stored as 66051.
     */
    private int knx_control_addr;
    private int knx_back_addr;
    private int knx_type;
    private int knx_scale;
    private int upflag;
    /**
     * Parallel to app_enum_table. Index i of both arrays comes from the same AttributeKnxEnum, so
     * the conversion constructor always gives them equal length.
     */
    private int[] knx_enum_table;
    private int[] app_enum_table;

    public AttributeKnx() {
    }

    public AttributeKnx(int fn, String name, int app_type, int knx_control_addr, int knx_back_addr, int knx_type, int knx_scale, int upflag, int[] knx_enum_table, int[] app_enum_table) {
        this.fn = fn;
        this.name = name;
        this.app_type = app_type;
        this.knx_control_addr = knx_control_addr;
        this.knx_back_addr = knx_back_addr;
        this.knx_type = knx_type;
        this.knx_scale = knx_scale;
        this.upflag = upflag;
        this.knx_enum_table = knx_enum_table;
        this.app_enum_table = app_enum_table;
    }

    /**
     * Needs both address arrays to have at least three elements and knxEnums to be non-null.
     * Otherwise it throws ArrayIndexOutOfBoundsException or NullPointerException, which
     * JsonSyntaxException handlers do not catch. An empty knxEnums list gives two zero-length
     * tables.
     */
    public AttributeKnx(AttributeKnxApp attributeKnxApp) {
        this.fn = attributeKnxApp.getFn();
        this.name = attributeKnxApp.getName();
        // The source's plain type field becomes app_type here.
        this.app_type = attributeKnxApp.getType();
        // Pack the three-part group addresses into single ints
        int[] controlAddress = attributeKnxApp.getControlAddress();
        // Worked example: {1, 2, 3} gives 1*65536 + 2*256 + 3 = 66051. Elements past index 2 are
        // ignored.
        this.knx_control_addr = controlAddress[0] * 65536 + attributeKnxApp.getControlAddress()[1] * 256 + attributeKnxApp.getControlAddress()[2];
        // Same packing as the control address, so {0, 0, 5} gives 5.
        this.knx_back_addr = attributeKnxApp.getBackAddress()[0] * 65536 + attributeKnxApp.getBackAddress()[1] * 256 + attributeKnxApp.getBackAddress()[2];
        this.knx_type = attributeKnxApp.getKnxType();
        this.knx_scale = attributeKnxApp.getScale();
        this.upflag = attributeKnxApp.getUpflag();
        // The size is read once and used for both arrays, which keeps the two tables aligned index
        // by index.
        final int size = attributeKnxApp.getKnxEnums().size();
        this.knx_enum_table = new int[size];
        this.app_enum_table = new int[size];
        for (int i = 0; i < size; i++) {
            this.knx_enum_table[i] = attributeKnxApp.getKnxEnums().get(i).getKnxValue();
            this.app_enum_table[i] = attributeKnxApp.getKnxEnums().get(i).getAppValue();
        }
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

    public int getApp_type() {
        return app_type;
    }

    public void setApp_type(int app_type) {
        this.app_type = app_type;
    }

    public int getKnx_control_addr() {
        return knx_control_addr;
    }

    public void setKnx_control_addr(int knx_control_addr) {
        this.knx_control_addr = knx_control_addr;
    }

    public int getKnx_back_addr() {
        return knx_back_addr;
    }

    public void setKnx_back_addr(int knx_back_addr) {
        this.knx_back_addr = knx_back_addr;
    }

    public int getKnx_type() {
        return knx_type;
    }

    public void setKnx_type(int knx_type) {
        this.knx_type = knx_type;
    }

    public int getKnx_scale() {
        return knx_scale;
    }

    public void setKnx_scale(int knx_scale) {
        this.knx_scale = knx_scale;
    }

    public int getUpflag() {
        return upflag;
    }

    public void setUpflag(int upflag) {
        this.upflag = upflag;
    }

    public int[] getKnx_enum_table() {
        return knx_enum_table;
    }

    public void setKnx_enum_table(int[] knx_enum_table) {
        this.knx_enum_table = knx_enum_table;
    }

    public int[] getApp_enum_table() {
        return app_enum_table;
    }

    public void setApp_enum_table(int[] app_enum_table) {
        this.app_enum_table = app_enum_table;
    }
}
