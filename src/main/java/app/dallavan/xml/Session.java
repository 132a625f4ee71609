/*
 * Keeps one lazily created Session, shared through a static field, that holds a string value
 * starting empty; getInstance creates it on the first call.
 */
package app.dallavan.xml;

public class Session {
    public String value = "";
    public static Session instance = null;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }
}
