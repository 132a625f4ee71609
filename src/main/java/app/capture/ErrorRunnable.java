/*
 * Passes an error message and numeric code to the listener's onError. IritechDevice posts it
 * through runOnUiThread, so the callback runs on the main thread.
 */
package app.capture;

public class ErrorRunnable implements Runnable {
    public final String mMessage;
    public final IritechDevice mTarget;
    public final int mErrorId;

    public ErrorRunnable(IritechDevice target, String message,int errorId) {
        mTarget = target;
        mMessage = message;
        mErrorId=errorId;
    }

    @Override
    public void run() {
      // listener starts as null in IritechDevice, so it must be assigned before any error is
      // posted.
      mTarget.listener.onError(mMessage,mErrorId);
    }
}
