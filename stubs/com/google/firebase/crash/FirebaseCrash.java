package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting's FirebaseCrash, which is not served here: log() writes
 * to android.util.Log instead of a crash report.
 */
public class FirebaseCrash {
    public static void log(String message) {
        Log.e("FirebaseCrash", message);
    }
}
