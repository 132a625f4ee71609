/*
 * Maps the Resp element of a PidData with Simple XML. The setters fill it when a reply is built;
 * only errCode, iCount and qScore have getters. Every value is text and optional, so an unset
 * field is left out when written and an absent attribute reads as null.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Resp of a PidData: error code and text, the biometric counts and the quality score.
 */
@Root(name = "Resp", strict = false)
public class Resp {

    /**
     * Kept as text; a caller comparing codes compares strings, not numbers.
     */
    @Attribute(required = false, name = "errCode")
    private String errCode;

    @Attribute(required = false, name = "errInfo")
    private String errInfo;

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

    @Attribute(required = false, name = "nmPoints")
    private String nmPoints;

    /**
     * Text, e.g. "75"; nothing here checks it is numeric.
     */
    @Attribute(required = false, name = "qScore")
    private String qScore;

    public Resp() {
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public void setFCount(String fCount) {
        this.fCount = fCount;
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

    public void setIType(String iType) {
        this.iType = iType;
    }

    public void setPCount(String pCount) {
        this.pCount = pCount;
    }

    public void setPType(String pType) {
        this.pType = pType;
    }

    /**
     * nmPoints has no getter; it is only written out.
     */
    public void setNmPoints(String nmPoints) {
        this.nmPoints = nmPoints;
    }

    public String getQScore() {
        return qScore;
    }

    public void setQScore(String qScore) {
        this.qScore = qScore;
    }
}
