/*
 * Carries the device fields that Gson writes into a Request and reads back from a Response. The
 * setters fill the outgoing block; dc has a getter and no setter, so it is only ever read from a
 * reply. Fields left unset stay null, and Gson's default settings leave null fields out of the
 * JSON.
 */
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

    /**
     * Gson builds instances from replies through this no-argument constructor.
     */
    public Device() {
    }

    public void setSlNo(String slNo) {
        this.slNo = slNo;
    }

    public void setRdVer(String rdVer) {
        this.rdVer = rdVer;
    }

    public void setRdId(String rdId) {
        this.rdId = rdId;
    }

    public void setClId(String clId) {
        this.clId = clId;
    }

    public void setClVer(String clVer) {
        this.clVer = clVer;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDc() {
        return dc;
    }
}
