/*
 * Holds one name/value pair from a Param element; both attributes are optional, so either can be
 * null after parsing.
 */
package app.dallavan.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Param", strict = false)

public class Param {

    @Attribute(required = false, name = "name")
    public String name;

    @Attribute(required = false, name = "value")
    public String value;

    public Param() {
    }

    @Override
    public String toString() {
        return "ClassPojo [name = " + name + ", value = " + value + "]";
    }
}
