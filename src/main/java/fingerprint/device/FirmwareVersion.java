package fingerprint.device;

public class FirmwareVersion {

    /**
     * Both parts are signed bytes, so numbers above 127 read back as negative.
     */
    public byte major;
    public byte minor;

    public FirmwareVersion() {
        major = 0;
        minor = 0;
    }
}
