package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Opts of a PidOptions request; every attribute is optional text.
 */
@Root(name = "Opts", strict = false)
public class Opts {

    @Attribute(required = false, name = "fCount")
    private String fCount;

    @Attribute(required = false, name = "fType")
    private String fType;

    @Attribute(required = false, name = "iCount")
    private String iCount;

    @Attribute(required = false, name = "iType")
    private String iType;

    @Attribute(required = false, name = "pCount")
    private String pCount;

    @Attribute(required = false, name = "pType")
    private String pType;

    @Attribute(required = false, name = "format")
    private String format;

    @Attribute(required = false, name = "pidVer")
    private String pidVer;

    @Attribute(required = false, name = "timeout")
    private String timeout;

    @Attribute(required = false, name = "otp")
    private String otp;

    @Attribute(required = false, name = "wadh")
    private String wadh;

    @Attribute(required = false, name = "posh")
    private String posh;

    @Attribute(required = false, name = "env")
    private String env;

    public Opts() {
    }

    public String getFCount() {
        return fCount;
    }

    public void setFCount(String fCount) {
        this.fCount = fCount;
    }

    public String getFType() {
        return fType;
    }

    public void setFType(String fType) {
        this.fType = fType;
    }

    public String getICount() {
        return iCount;
    }

    public void setICount(String iCount) {
        this.iCount = iCount;
    }

    public String getIType() {
        return iType;
    }

    public void setIType(String iType) {
        this.iType = iType;
    }

    public String getPCount() {
        return pCount;
    }

    public void setPCount(String pCount) {
        this.pCount = pCount;
    }

    public String getPType() {
        return pType;
    }

    public void setPType(String pType) {
        this.pType = pType;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPidVer() {
        return pidVer;
    }

    public void setPidVer(String pidVer) {
        this.pidVer = pidVer;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getWadh() {
        return wadh;
    }

    public void setWadh(String wadh) {
        this.wadh = wadh;
    }

    public String getPosh() {
        return posh;
    }

    public void setPosh(String posh) {
        this.posh = posh;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
