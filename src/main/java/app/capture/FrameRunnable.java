/*
 * Passes a finished capture to the listener's handlerFunction on the main thread. The capture task
 * builds it with the template bytes as both frame and pixels, offsets 0, flipped true and the
 * quality score as dataSize.
 */
package app.capture;

public class FrameRunnable implements Runnable {
    public final byte[] mFrame;
    public final int mOffsetX, mOffsetY;
    public final boolean mFlipped;
    public final byte[] mPixels;
    public final int mDataSize;
    public final int mMaterValue;
    public final IritechDevice mTarget;

    public FrameRunnable(IritechDevice target, byte[] frame, int offsetX, int offsetY, boolean flipped,
                         byte[] pixels, int dataSize, int materValue) {
        mTarget = target;
        mFrame = frame;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mFlipped = flipped;
        mPixels = pixels;
        mDataSize = dataSize;
        // Here materValue receives the grade worked out from the score: 92 gives 1, 75 gives 2, 55
        // gives 3, and below 50 gives 4.
        mMaterValue = materValue;


    }

    @Override
    public void run() {
        mTarget.listener.handlerFunction(mFrame, mOffsetX, mOffsetY, mFlipped,
                mPixels, mDataSize, mMaterValue);
    }
}
