/*
 * Maps a PostAuthResp root to its optional RD and Device children; a missing child leaves its
 * field null.
 */
package app.dallavan.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PostAuthResp", strict = false)
public class PostAuthResp {

@Element(required = false, name = "RD")
public RdResponse rd;

@Element(required = false, name = "Device")
public DeviceResponse device;

public PostAuthResp() {
}

@Override
public String toString()
{
    return "ClassPojo [RD = "+rd+", Device = "+device+"]";
}
}
