/*
 * Maps the DeviceInfo element with Simple XML for both reading and writing. Every attribute is
 * optional, so a missing one leaves its field null on reading, and a null field is not written.
 * strict = false lets unknown attributes and elements be skipped instead of failing the parse.
 */
package com.telvero.register.device.model;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import app.dallavan.xml.Param;

/**
 * DEVICE_INFO and the DeviceInfo of a PidData:
 * &lt;DeviceInfo dpId rdsId rdsVer dc mi mc&gt;&lt;additional_info&gt;&lt;Param name="srno" value/&gt;...
 */
@Root(name = "DeviceInfo", strict = false)
public class DeviceInfo {

    @Attribute(required = false, name = "dpId")
    private String dpId;

    @Attribute(required = false, name = "rdsId")
    private String rdsId;

    @Attribute(required = false, name = "rdsVer")
    private String rdsVer;

    @Attribute(required = false, name = "dc")
    private String dc;

    @Attribute(required = false, name = "mi")
    private String mi;

    @Attribute(required = false, name = "mc")
    private String mc;

    /**
     * inline is not set, so Simple wraps the Param entries in one additional_info element rather
     * than placing them directly under DeviceInfo.
     */
    @ElementList(required = false, name = "additional_info")
    private ArrayList<Param> additionalInfo;

    /**
     * Simple needs this no-argument constructor to create the object while reading.
     */
    public DeviceInfo() {
    }

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getRdsId() {
        return rdsId;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    public String getRdsVer() {
        return rdsVer;
    }

    public void setRdsVer(String rdsVer) {
        this.rdsVer = rdsVer;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getMi() {
        return mi;
    }

    public void setMi(String mi) {
        this.mi = mi;
    }

    public String getMc() {
        return mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it change this DeviceInfo.
     */
    public ArrayList<Param> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(ArrayList<Param> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
