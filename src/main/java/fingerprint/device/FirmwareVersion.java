package fingerprint.device;

public class FirmwareVersion {

    /**
     * Both parts are signed bytes, so numbers above 127 read back as negative.
     */
    public byte id;
    public byte status;

    public FirmwareVersion() {
        id = 0;
        status = 0;
    }
}
