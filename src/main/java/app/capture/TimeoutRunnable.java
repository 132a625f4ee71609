/*
 * Ends a capture that runs too long: startCapture schedules it after timeoutMillis. It cancels the
 * capture task, stops the session, clears the preview and reports code 1203.
 */
package app.capture;

public class TimeoutRunnable implements Runnable {
    public final IritechDevice iritechDevice;
    public TimeoutRunnable(IritechDevice iritechDevice) {
        this.iritechDevice = iritechDevice;
    }

    @Override
    public void run() {

        if (iritechDevice.timeoutHandler != null && iritechDevice.timeoutRunnable != null) {
            iritechDevice.timeoutHandler.removeCallbacks(iritechDevice.timeoutRunnable);
        }
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the session has to
        // be stopped here.
        iritechDevice.captureTask.cancel(true);
        iritechDevice.stopSession();
        if (iritechDevice.imageView != null) {
            iritechDevice.imageView.setImageBitmap(null);
        }
        iritechDevice.runOnUiThread(new ErrorRunnable(iritechDevice, "Capture Timeout",1203));

    }
}
