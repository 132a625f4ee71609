/*
 * Maps an RD element's three optional attributes (status, description and error code) to strings,
 * leaving any absent attribute null.
 */
package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "RD", strict = false)
public class RdResponse {

    @Attribute(required = false, name = "RD_Status")
    public String status;

    @Attribute(required = false, name = "Description")
    public String description;

    @Attribute(required = false, name = "RD_ErrorCode")
    public String errorCode;

    public RdResponse() {
    }

    @Override
    public String toString() {
        return "ClassPojo [RD_Status = " + status + ", Description = " + description + ", RD_ErrorCode = " + errorCode + "]";
    }
}
