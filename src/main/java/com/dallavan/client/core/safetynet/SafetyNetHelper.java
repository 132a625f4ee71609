package com.dallavan.client.core.safetynet;

import android.content.Context;

import c.b.a.a.f.g.d;

/**
 * Connection listener of the Play-services client built in RegistrationService.startSafetyNetCheck.
 * A client that cannot connect is reported to the listener as error 999.
 */
public class SafetyNetHelper implements d.c {
    public Context context;
    public d apiClient;
    public SafetyNetListener listener;

    public SafetyNetHelper(Context context, SafetyNetListener listener, String apiKey) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(int errorCode) {
        // The Play-services error code is dropped, so every connection failure arrives as 999 with
        // empty text.
        listener.onSafetyNetError(999, "");
    }
}
