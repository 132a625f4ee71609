package common.util;

import android.util.Log;

import fingerprint.device.ErrorCode;

/**
 * Helpers of the capture loop: reports a failed SDK result and paces polling.
 */
public class CaptureUtils {
    public static final String TAG = "CaptureUtils";

    /**
     * Logs the failed result with its SDK name, e.g. "IDDK_DEVICE_NOT_OPEN (4)".
     */
    public static void reportError(ErrorCode result) {
        Log.e(TAG, result.toString() + " (" + result.value + ")");
    }

    /**
     * Sleeps the calling thread; an interrupt ends this sleep early and is only printed.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag, so callers will not see
            // the interrupt afterwards.
            e.printStackTrace();
        }
    }
}
