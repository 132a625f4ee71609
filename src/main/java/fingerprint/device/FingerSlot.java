/*
 * Pairs a byte id with a byte status, both starting at 0.
 */
package fingerprint.device;

public class FingerSlot {

    public byte id;
    public byte status;

    public FingerSlot() {
        id = 0;
        status = 0;
    }
}
