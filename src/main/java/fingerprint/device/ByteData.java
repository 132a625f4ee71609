/*
 * Holds one byte array payload that starts as null; the class is serializable so the array can
 * travel with it.
 */
package fingerprint.device;

import java.io.Serializable;

public class ByteData implements Serializable {

    public byte[] data;

    public ByteData() {
        data = null;
    }
}
