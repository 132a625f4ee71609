package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Maps an RD element; all attributes are optional text.
 */
@Root(name = "RD", strict = false)
public class RdResponse {

    @Attribute(required = false, name = "RD_Status")
    public String RD_Status;

    @Attribute(required = false, name = "Description")
    public String Description;

    @Attribute(required = false, name = "RD_ErrorCode")
    public String RD_ErrorCode;

    public RdResponse() {
    }

    @Override
    public String toString() {
        return "ClassPojo [RD_Status = " + RD_Status + ", Description = " + Description + ", RD_ErrorCode = " + RD_ErrorCode + "]";
    }
}
