package standin.scanner;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stands in for Android's part of UsbManager.requestPermission (the user's answer to the
 * permission dialog), which Robolectric's ShadowUsbManager leaves out: records the grant and
 * sends the PendingIntent's broadcast with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED at once.
 */
@Implements(UsbManager.class)
public class UsbPermissionStandIn extends ShadowUsbManager {
    /** The user's answer; attach-time default is to grant. */
    public static boolean grant = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (grant) grantPermission(device);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
        try {
            // No dialog is shown; the answer is broadcast before this returns.
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
