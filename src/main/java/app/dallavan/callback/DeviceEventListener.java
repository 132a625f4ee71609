package app.dallavan.callback;

/**
 * What the biometric device layer (BiometricHandler) reports to its user: device ready, a
 * captured image/template, a text reply (MCU/printer) and status or error codes.
 */
public interface DeviceEventListener {

    void onDeviceInitialized();

    /**
     * Delivers the image and template of one capture; templateLength travels alongside the
     * template array rather than being read from it.
     */
    void onCaptureCompleted(byte[] imageRaw, byte[] template, int templateLength);

    void onDeviceResponse(String message);

    void onStatusReceived(int statusCode);
}
