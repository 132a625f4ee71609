package usb.bot;

import fingerprint.device.DeviceHandle;

/**
 * Run once by CaptureThread with the thread's target and session; does nothing unless overridden.
 */
public class CaptureCallback {
    /**
     * The base version does nothing with target or session.
     */
    public void callback(Object target, DeviceHandle session) {
    }
}
