/*
 * Maps the PidData element with Simple XML and is built through its setters. Resp, DeviceInfo,
 * Skey, Hmac and Data are each optional, so an error reply can set only the Resp and the other
 * elements are left out when written. Skey and Data pair one attribute with their element text
 * through @Text, which Simple allows because they have no child elements.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * PID_DATA: &lt;PidData&gt;&lt;Resp/&gt;&lt;DeviceInfo/&gt;&lt;Skey ci&gt;..&lt;/Skey&gt;&lt;Hmac&gt;..&lt;/Hmac&gt;&lt;Data type&gt;..&lt;/Data&gt;&lt;/PidData&gt;.
 * An error reply carries the Resp only.
 */
@Root(name = "PidData", strict = false)
public class PidData {

    @Element(required = false, name = "Resp")
    private Resp resp;

    @Element(required = false, name = "DeviceInfo")
    private DeviceInfo deviceInfo;

    @Element(required = false, name = "Skey")
    private Skey skey;

    /**
     * A plain String field, so Hmac is written as element text without attributes.
     */
    @Element(required = false, name = "Hmac")
    private String hmac;

    @Element(required = false, name = "Data")
    private Data data;

    public PidData() {
    }

    public Resp getResp() {
        return resp;
    }

    public void setResp(Resp resp) {
        this.resp = resp;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Skey getSkey() {
        return skey;
    }

    public void setSkey(Skey skey) {
        this.skey = skey;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The session key encrypted with the auth certificate; ci is the certificate's expiry date.
     */
    @Root(name = "Skey", strict = false)
    public static class Skey {

        /**
         * Written as the ci attribute of Skey; null leaves it out.
         */
        @Attribute(required = false, name = "ci")
        public String ci;

        /**
         * The element's text content; null gives an empty Skey element.
         */
        @Text(required = false)
        public String value;

        /**
         * Used by Simple when reading; the two-argument constructor is for building a reply.
         */
        public Skey() {
        }

        public Skey(String ci, String value) {
            this.ci = ci;
            this.value = value;
        }
    }

    /**
     * The encrypted Pid block; type is X (XML) or P (protobuf).
     */
    @Root(name = "Data", strict = false)
    public static class Data {

        /**
         * Holds the type letter as given; nothing here limits it to X or P.
         */
        @Attribute(required = false, name = "type")
        public String type;

        @Text(required = false)
        public String value;

        public Data() {
        }

        /**
         * Sets both parts at once when a reply is built.
         */
        public Data(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
