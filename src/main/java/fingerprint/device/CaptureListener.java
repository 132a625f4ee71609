/*
 * Callback for capture results: receives a list of frames together with an IntRef, a capture
 * status and an error code.
 */
package fingerprint.device;

import java.util.ArrayList;

public interface CaptureListener {
    public void onCapture(final ArrayList<ImageFrame> rawFrame, final IntRef ds, final CaptureStatus cs, final ErrorCode ec);
}
