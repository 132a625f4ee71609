/*
 * Read-only mapping of the Opts element, filled by Simple XML while parsing a PidOptions. Each
 * value is kept as the raw attribute text, so a caller that needs a number must parse it and
 * handle null, because a missing attribute leaves its field null. fCount, fType, pCount and pType
 * are parsed but have no getter.
 */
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

    /**
     * Kept as text, e.g. "10000"; no number check is done here.
     */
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

    /**
     * Simple creates the object through this constructor before setting the attributes.
     */
    public Opts() {
    }

    /**
     * The getter names use capital I, but Simple maps the fields by their annotation names iCount
     * and iType.
     */
    public String getICount() {
        return iCount;
    }

    public String getIType() {
        return iType;
    }

    public String getFormat() {
        return format;
    }

    public String getPidVer() {
        return pidVer;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getOtp() {
        return otp;
    }

    public String getWadh() {
        return wadh;
    }

    public String getPosh() {
        return posh;
    }

    public String getEnv() {
        return env;
    }
}
