package com.telvero.register.device.model;

/**
 * A management-server reply (Gson): {respStatus Y/N, respDesc, nextAction[], path, chkSum, checksum, ci, SPKey, device}.
 */
public class Response {

    private String respStatus;
    private String respDesc;
    private String[] nextAction;
    private String path;
    private String chkSum;
    private String checksum;
    private String ci;
    private String SPKey;
    private Device device;

    public Response() {
    }

    public String getRespStatus() {
        return respStatus;
    }

    public void setRespStatus(String respStatus) {
        this.respStatus = respStatus;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    public String[] getNextAction() {
        return nextAction;
    }

    public void setNextAction(String[] nextAction) {
        this.nextAction = nextAction;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getChkSum() {
        return chkSum;
    }

    public void setChkSum(String chkSum) {
        this.chkSum = chkSum;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public String getSPKey() {
        return SPKey;
    }

    public void setSPKey(String SPKey) {
        this.SPKey = SPKey;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
