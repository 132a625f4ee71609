/*
 * Runnable that shows its message as a short toast through the activity's application context,
 * swallowing any exception thrown while it does so.
 */
package com.telvero.register.device.activity;

import android.widget.Toast;

public class ToastRunnable implements Runnable {

    public final Main2Activity activity;
    public final String message;
     
    public ToastRunnable(Main2Activity act, String msg) {
        activity = act;
        message = msg;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            e.getMessage();
        }

    }
}
