package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Maps a Device element; every attribute is optional and stays null when absent.
 */
@Root(name = "Device", strict = false)

public class Device2 {

    @Attribute(required = false, name = "Description")
    public String Description;

    /**
     * Kept as text, so a numeric code is never parsed here.
     */
    @Attribute(required = false, name = "Dev_ErrorCode")
    public String Dev_ErrorCode;

    @Attribute(required = false, name = "Response_value")
    public String Response_value;

    public Device2() {
    }

    @Override
    public String toString() {
        return "ClassPojo [Description = " + Description + ", Dev_ErrorCode = " + Dev_ErrorCode + ", Response_value = " + Response_value + "]";
    }
}
