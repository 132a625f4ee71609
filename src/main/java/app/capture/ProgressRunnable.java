package app.capture;

public class ProgressRunnable implements Runnable {
    public final IritechDevice mTarget;
    public final String mMessage;
    public final int mErrorId;

    public ProgressRunnable(IritechDevice target,String message,int errorId){
        mTarget=target;
        mMessage=message;
        mErrorId=errorId;
    }
    @Override
    public void run() {
        mTarget.listener.onProgress(mMessage,mErrorId);
    }
}
