/*
 * Runs a CaptureCallback once on its own thread with target and session, using running as a shared
 * flag: run calls back only if running was set true before start and clears it afterwards, while
 * waitFor clears it and joins, where -1 means waiting without limit.
 */
package usb.bot;

import fingerprint.device.DeviceHandle;
import usb.control.Log2;

public class CaptureThread extends Thread {
    public boolean running = false;
    public CaptureCallback callback = null;
    public Object target = null;
    public DeviceHandle session = null;


    public CaptureThread() {
        running = false;
    }

    public void waitFor(int ms) {
        if (!running) {
            return;
        } else {
            running = false;
            try {
                if (ms == -1) {
                    join();
                } else {
                    join(ms);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log2.writeLog("Capture thread exception !", 2);
            }
        }
    }

    @Override
    public void finalize() {
        waitFor(10000);
    }

    @Override
    public void run() {
        if(callback != null && running == true) {
            callback.callback(target, session);
        }
        running = false;
    }
}
