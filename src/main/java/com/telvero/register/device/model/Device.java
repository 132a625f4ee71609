package com.telvero.register.device.model;

/**
 * The device block of a management-server request and reply (Gson; field names are the JSON names).
 */
public class Device {

    private String slNo;
    private String rdVer;
    private String rdId;
    private String clId;
    private String clVer;
    private String make;
    private String hostType;
    private String hostId;
    private String model;
    private String dpId;
    private String dc;

    public Device() {
    }

    public String getSlNo() {
        return slNo;
    }

    public void setSlNo(String slNo) {
        this.slNo = slNo;
    }

    public String getRdVer() {
        return rdVer;
    }

    public void setRdVer(String rdVer) {
        this.rdVer = rdVer;
    }

    public String getRdId() {
        return rdId;
    }

    public void setRdId(String rdId) {
        this.rdId = rdId;
    }

    public String getClId() {
        return clId;
    }

    public void setClId(String clId) {
        this.clId = clId;
    }

    public String getClVer() {
        return clVer;
    }

    public void setClVer(String clVer) {
        this.clVer = clVer;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getHostType() {
        return hostType;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }
}
