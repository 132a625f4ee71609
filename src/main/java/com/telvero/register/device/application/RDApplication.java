/*
 * Installs a process-wide crash handler when the application starts. On any uncaught throwable, it
 * clears USING_ANOTHER_APP and SOFTWARE_UPDATE in the shared preferences file, stops
 * RegistrationService if it is running, prints the stack trace and ends the process.
 */
package com.telvero.register.device.application;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import app.dallavan.xml.AppUtils;

public class RDApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the default handler for all threads that have no handler of their own; the
        // previous default handler is not called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                handleUncaughtException(paramThrowable);
            }
        });
    }

    public void handleUncaughtException(Throwable ex) {
        SharedPreferences sharedPreferences = getSharedPreferences("Integra_RD", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("USING_ANOTHER_APP", false);
        // Each commit writes synchronously, so both values are stored before System.exit ends the
        // process.
        editor.commit();
        editor.putString("SOFTWARE_UPDATE", "");
        editor.commit();

        // The stop intent names the service class as an explicit component (an implicit service
        // intent throws on API 21+).
        if(AppUtils.isServiceRunning(this, "com.telvero.register.device.service.RegistrationService")) {
            Intent stopServiceIntent = new Intent().setClassName(this, "com.telvero.register.device.service.RegistrationService");
            stopService(stopServiceIntent);
        }

        ex.printStackTrace();

        System.exit(1);
    }
}
