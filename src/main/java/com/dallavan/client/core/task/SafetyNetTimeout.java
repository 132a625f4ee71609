package com.dallavan.client.core.task;

import com.telvero.register.device.service.RegistrationService;

import app.dallavan.xml.AppUtils;

/**
 * Fires when no SafetyNet outcome arrived in time: disarms the check, so a late callback is
 * ignored, reports 14 and stops the service.
 */
public class SafetyNetTimeout implements Runnable {
    public final RegistrationService service;

    public SafetyNetTimeout(RegistrationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Set before reporting, so the service ignores any attestation result that arrives after
        // this.
        service.safetyNetInactive = true;
        AppUtils.sendStatusMessage(14, "SafetyNet request timed out.", service);
        service.stopSelf();
    }
}
