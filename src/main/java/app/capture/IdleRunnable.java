/*
 * Does nothing when run; resetUi posts it to the main thread.
 */
package app.capture;

public class IdleRunnable implements Runnable  {
    public IdleRunnable(IritechDevice iritechDevice) {

    }

    @Override
    public void run() {
    }
}
