/*
 * Maps a Device element's three optional attributes (description, device error code and response
 * value) to strings. An absent attribute leaves its field null, and other content is ignored.
 */
package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Device", strict = false)

public class DeviceResponse {

    @Attribute(required = false, name = "Description")
    public String description;

    @Attribute(required = false, name = "Dev_ErrorCode")
    public String devErrorCode;

    @Attribute(required = false, name = "Response_value")
    public String responseValue;

    public DeviceResponse() {
    }

    @Override
    public String toString() {
        return "ClassPojo [Description = " + description + ", Dev_ErrorCode = " + devErrorCode + ", Response_value = " + responseValue + "]";
    }
}
