/*
 * Passes a status message and step code to the listener's onProgress on the main thread, for
 * example 2200 after the device opens.
 */
package app.capture;

public class ProgressRunnable implements Runnable {
    public final IritechDevice mTarget;
    public final String mMessage;
    public final int mStep;

    public ProgressRunnable(IritechDevice target,String message,int step){
        mTarget=target;
        mMessage=message;
        mStep=step;
    }
    @Override
    public void run() {
        mTarget.listener.onProgress(mMessage,mStep);
    }
}
