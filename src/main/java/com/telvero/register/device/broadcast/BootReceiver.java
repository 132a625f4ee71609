/*
 * Sets USING_ANOTHER_APP and CERT_PINNING_FLAG to false in the shared preferences file on each
 * broadcast it receives, committing each write synchronously.
 */
package com.telvero.register.device.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Integra_RD", Context.MODE_PRIVATE).edit();
        editor.putBoolean("USING_ANOTHER_APP", false);
        editor.commit();
        editor.putBoolean("CERT_PINNING_FLAG", false);
        editor.commit();
    }
}
