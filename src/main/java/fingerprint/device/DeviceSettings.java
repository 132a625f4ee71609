/*
 * Groups a communication standard with four flags and a timeout; the integer comm code is wrapped
 * into a CommStandard on construction.
 */
package fingerprint.device;

public class DeviceSettings {

    public CommStandard comm;
    public boolean enabled;
    public int timeout;
    public boolean active;
    public boolean verbose;

    public DeviceSettings(final int comm, final boolean enabled, final int timeout, final boolean active, final boolean verbose) {
        // The code passes CommStandard's validation; an unknown code is logged there and leaves
        // comm's value at 0.
        this.comm = new CommStandard(comm);
        this.enabled = enabled;
        this.timeout = timeout;
        this.active = active;
        this.verbose = verbose;
    }
}
