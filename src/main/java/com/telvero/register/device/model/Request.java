/*
 * Outgoing management-server request filled through setters and serialized by Gson.
 */
package com.telvero.register.device.model;

/**
 * A management-server request (Gson): {device, ts, sKey, hmac, pKey}.
 */
public class Request {

    private Device device;
    private String ts;
    private String sKey;
    private String hmac;
    private String pKey;

    public Request() {
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    /**
     * Gson uses the field names, so the JSON keys are sKey and pKey whatever the setter names.
     */
    public void setsKey(String sKey) {
        this.sKey = sKey;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public void setpKey(String pKey) {
        this.pKey = pKey;
    }
}
