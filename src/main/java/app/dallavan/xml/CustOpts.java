/*
 * Maps a CustOpts element to a list of its Param children; it is non-strict, so other content is
 * skipped.
 */
package app.dallavan.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "CustOpts", strict = false)

public class CustOpts {

    /**
     * Inline means the Param elements sit directly under CustOpts, with no wrapper element.
     */
    @ElementList(inline = true)
    public List<Param> Param;

    public CustOpts() {
    }

    @Override
    public String toString() {
        return "ClassPojo [Param = " + Param + "]";
    }
}
