/*
 * Management-server reply read by Gson; fields are filled by exact JSON key names and stay null
 * when a key is absent.
 */
package com.telvero.register.device.model;

/**
 * A management-server reply (Gson): {respStatus Y/N, respDesc, nextAction[], path, chkSum, checksum, ci, SPKey, device}.
 */
public class Response {

    private String respStatus;
    private String respDesc;
    /**
     * Null when the reply has no nextAction array; callers must check before looping.
     */
    private String[] nextAction;
    private String path;
    private String chkSum;
    /**
     * chkSum and checksum are separate keys; each getter returns only its own.
     */
    private String checksum;
    private String ci;
    /**
     * The capital field name makes the JSON key SPKey.
     */
    private String SPKey;
    private Device device;

    public Response() {
    }

    public String getRespStatus() {
        return respStatus;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public String[] getNextAction() {
        return nextAction;
    }

    public String getPath() {
        return path;
    }

    public String getChkSum() {
        return chkSum;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getCi() {
        return ci;
    }

    public String getSPKey() {
        return SPKey;
    }

    public Device getDevice() {
        return device;
    }
}
