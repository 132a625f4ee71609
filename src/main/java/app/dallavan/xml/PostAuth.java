/*
 * Maps the PostAuth root element: optional txn and err attributes and an optional CustOpts child.
 * A missing CustOpts leaves the field null.
 */
package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PostAuth", strict = false)

public class PostAuth {

    @Attribute(required = false, name = "txn")
    public String txn;

    @Attribute(required = false, name = "err")
    public String err;

    @Element(required = false, name = "CustOpts")
    public CustOpts CustOpts;

    public PostAuth() {
    }

    @Override
    public String toString() {
        return "ClassPojo [CustOpts = " + CustOpts + ", txn = " + txn + ", err = " + err + "]";
    }
}
